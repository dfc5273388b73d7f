/*
 * Defines intent action strings, each prefixed with this class's package name at class load, that
 * the broadcast receiver matches and forwards to TaskManagerService.
 */
package mobi.rennovik.taskmanagerpro;

public class TaskManagerIntent {
	
	/**
	 * PNAME is "mobi.rennovik.taskmanagerpro", so ACTION_REGULAR_KILL becomes
	 * "mobi.rennovik.taskmanagerpro.ACTION_REGULAR_KILL".
	 */
	public static final String PNAME = TaskManagerIntent.class.getPackage().getName();
	
	public static final String ACTION_TEST = PNAME + ".ACTION_TEST";
	/**
	 * This action has a dotted ".ACTION." segment, unlike the underscore form of the others, so
	 * sender and receiver must both use this constant rather than retype the string.
	 */
	public static final String ACTION_ADD_TO_IGNORE_LIST = PNAME + ".ACTION.ADD_TO_IGNORE_LIST";
	public static final String ACTION_APPWIDGET_UPDATE = PNAME + ".APPWIDGET_UPDATE";
	
	public static final String ACTION_REGULAR_KILL = PNAME + ".ACTION_REGULAR_KILL";
	public static final String ACTION_STARTUP_KILL_TASKS = PNAME + ".STARTUP_KILL_TASKS";
	public static final String ACTION_REGULAR_KILL_TASKS = PNAME + ".REGULAR_KILL_TASKS";

	public static final String ACTION_SCREEN_OFF = PNAME + ".SCREEN_OFF";
	public static final String ACTION_SCREEN_ON = PNAME + ".SCREEN_ON";
	public static final String ACTION_AUTO_KILL_TASKS = PNAME + ".AUTO_KILL_TASKS";
	public static final String ACTION_FEEDBACK_REMIND = PNAME + ".feedback_remind";

}
