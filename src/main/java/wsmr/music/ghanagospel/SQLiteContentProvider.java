/*
 * Abstract ContentProvider base that keeps one Boolean transaction flag per thread.
 */
package wsmr.music.ghanagospel;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
