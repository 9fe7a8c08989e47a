package com.selmerio.videoshow;

import android.database.MatrixCursor;

import java.util.ArrayList;

/**
 * A cursor over rows held in lists, one value per column in the order of columnNames. ShareTo
 * puts the matching friends' addresses this way ahead of the contacts cursor.
 */
public class ArrayListCursor extends MatrixCursor {

	public ArrayListCursor(String[] columnNames, ArrayList<ArrayList> rows) {
		super(columnNames, rows.size());
		for (ArrayList row : rows) {
			addRow(row);
		}
	}
}
