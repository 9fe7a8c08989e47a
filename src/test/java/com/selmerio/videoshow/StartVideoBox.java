/*
 * Launches the app in the test host and prints a text snapshot of its first screen: the tab labels
 * with the current one bracketed, the current tab's activity, up to eight list rows or the
 * empty-state text, any dialog showing, and each activity started on top. It asserts nothing; it
 * fails only when the wait times out or something throws.
 */
package com.selmerio.videoshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.selmerio.videoshow.host.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: VideoBox as a user starts it, in its host, then what is on screen as text. Not part
 * of the suite (surefire runs only *Test); README "Start the app" gives the command.
 */
public class StartVideoBox extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		TabActivity box = (TabActivity) launch().get();
		Activity tab = box.getLocalActivityManager().getCurrentActivity();
		ListView list = tab.findViewById(android.R.id.list);
		// Waits up to twenty seconds until the list has rows or the empty view shows text. It then
		// idles one more second, so dialogs and starts that come late are included.
		idleUntil(() -> list.getCount() > 0 || shown(tab.findViewById(R.id.tv_empty)), 20000);
		idle(1000);

		StringBuilder out = new StringBuilder("\n== " + box.getTitle() + " (" + box.getClass().getSimpleName() + ")\n");
		TabWidget tabs = box.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
		{
			TextView t = tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			// Example: with three tabs A, B, C and B current, the line reads " A  [B]  C  ".
			out.append(i == box.getTabHost().getCurrentTab() ? "[" + t.getText() + "] " : " " + t.getText() + "  ");
		}
		out.append("\n-- ").append(tab.getClass().getSimpleName()).append('\n');
		if (list.getCount() == 0)
		{
			out.append("   ").append(((TextView) tab.findViewById(R.id.tv_empty)).getText()).append('\n');
		}
		for (int i = 0; i < Math.min(list.getCount(), 8); i++)
		{
			// Each row comes from getView with a null convertView, so it is a freshly built row,
			// not one laid out on screen. %3d right-aligns the 1-based index.
			out.append(String.format("%3d ", i + 1)).append(String.join(" | ", texts(list.getAdapter().getView(i, null, list)))).append('\n');
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
		{
			out.append("-- dialog: ").append(shadowOf((AlertDialog) d).getTitle()).append('\n');
			out.append("   ").append(String.join(" | ", texts(d.getWindow().getDecorView()))).append('\n');
		}
		Activity next;
		// Drains the queue of started activities, building each and listing its visible text. The
		// queue belongs to the application, so starts made by any activity show up, not only
		// box's.
		while ((next = startNextOrNull(box)) != null)
		{
			out.append("-- started on top: ").append(next.getClass().getSimpleName()).append('\n');
			out.append("   ").append(String.join(" | ", texts(next.getWindow().getDecorView()))).append('\n');
		}
		System.out.println(out);
	}

	private Activity startNextOrNull(Activity from) throws Exception
	{
		var c = startNext(from);
		return c == null ? null : c.get();
	}

	/**
	 * The empty view counts as shown only when it is visible and its text is non-empty. The cast
	 * assumes tv_empty is a TextView.
	 */
	private static boolean shown(View v)
	{
		return v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0;
	}

	/**
	 * Collects, depth-first, the non-empty text of every TextView under v. Any view that is not
	 * VISIBLE is skipped together with its whole subtree.
	 */
	private static List<String> texts(View v)
	{
		List<String> l = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
		{
			return l;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			l.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				l.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return l;
	}
}
