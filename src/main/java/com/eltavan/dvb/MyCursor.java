package com.eltavan.dvb;

import android.database.MatrixCursor;

/**
 * The empty cursor DVBDataProvider returns for an import_db query: non-null means the database was imported.
 */
public class MyCursor extends MatrixCursor {
    public MyCursor() {
        super(new String[0]);
    }
}
