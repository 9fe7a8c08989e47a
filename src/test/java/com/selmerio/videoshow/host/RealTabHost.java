/*
 * Keeps one Robolectric activity controller per tab id, plus the current tab id and whether the
 * parent is resumed. startActivity moves a tab's child from first use to resumed or paused by that
 * state. dispatchResume and dispatchPause flip the state and move only the current child.
 * dispatchStop and dispatchDestroy reach every child built so far.
 */
package com.selmerio.videoshow.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;

/**
 * Host support: Robolectric replaces TabActivity, TabHost and its TabSpec with fakes that build no
 * tab widget, and cannot launch the activities a LocalActivityManager embeds. The empty shadows let
 * the platform's own tab code run; LocalActivities runs each tab's activity through Robolectric's
 * lifecycle instead, as the platform would: created when its tab is first shown, resumed and
 * paused with the tab and its parent.
 */
public class RealTabHost
{
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec
	{
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivityGroup
	{
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivities
	{
		/**
		 * Kept in the order the tabs were first shown; entries stay until dispatchDestroy, so stop
		 * and destroy reach every tab ever opened.
		 */
		private final LinkedHashMap<String, ActivityController<? extends Activity>> mChildren = new LinkedHashMap<>();
		private String mstrCurrent;
		/**
		 * True between dispatchResume and dispatchPause; a child is resumed only while this holds.
		 */
		private boolean mbResumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode)
		{
		}

		@Implementation
		public Window startActivity(String id, Intent intent)
		{
			ActivityController<? extends Activity> child = mChildren.get(id);
			if (child == null)
			{
				// Built once per id, so showing a tab again reuses its activity and create never
				// runs twice.
				child = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null);
				mChildren.put(id, child);
			}
			// Showing the current tab again changes nothing. Example: with the parent resumed and
			// tab a current, startActivity("b") pauses a and resumes b.
			if (!id.equals(mstrCurrent))
			{
				if (mbResumed && mstrCurrent != null)
				{
					mChildren.get(mstrCurrent).pause();
				}
				mstrCurrent = id;
				if (mbResumed)
				{
					child.resume();
				}
			}
			return child.get().getWindow();
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent)
		{
			try
			{
				// The intent must carry an explicit component whose class name resolves to an
				// Activity subclass.
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		public Activity getCurrentActivity()
		{
			return mstrCurrent == null ? null : mChildren.get(mstrCurrent).get();
		}

		@Implementation
		public Activity getActivity(String id)
		{
			ActivityController<? extends Activity> child = mChildren.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		public String getCurrentId()
		{
			return mstrCurrent;
		}

		@Implementation
		public void dispatchCreate(Bundle state)
		{
		}

		@Implementation
		public Bundle saveInstanceState()
		{
			// No child state is saved or restored.
			return null;
		}

		@Implementation
		public void dispatchResume()
		{
			mbResumed = true;
			if (mstrCurrent != null)
			{
				mChildren.get(mstrCurrent).resume();
			}
		}

		@Implementation
		public void dispatchPause(boolean finishing)
		{
			mbResumed = false;
			if (mstrCurrent != null)
			{
				mChildren.get(mstrCurrent).pause();
			}
		}

		@Implementation
		public void dispatchStop()
		{
			for (ActivityController<? extends Activity> child : mChildren.values())
			{
				child.stop();
			}
		}

		@Implementation
		public void dispatchDestroy(boolean finishing)
		{
			for (ActivityController<? extends Activity> child : mChildren.values())
			{
				child.destroy();
			}
			// Cleared after destroying, so a later startActivity builds fresh children and
			// getCurrentActivity returns null until then.
			mChildren.clear();
			mstrCurrent = null;
		}
	}
}
