package mobi.rennovik.taskmanagerpro;

/**
 * A view that marks which page of several is shown.
 */
public interface Indicator {

	public void gotoPage(int page);
}
