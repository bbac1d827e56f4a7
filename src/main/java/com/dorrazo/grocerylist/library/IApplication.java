/*
 * Per-build settings the Application implements. Library activities cast getApplication() to this
 * type to read ids, links and preference names.
 */
package com.dorrazo.grocerylist.library;

public interface IApplication {

	public String getAdmobId();
	public String getBuildVersion();
	public String getStateId();
	public void setPro(boolean pro);
	public String getProPath();
	public String getRatingPath();
	public String getCellFireId();
	public String getAnalyticsId();
	public String getSharedPreferences();
	public String getVersionDescription();
}
