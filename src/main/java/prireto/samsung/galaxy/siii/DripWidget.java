/* Holds the server connection that Face falls back on when it has none of its own. */
package prireto.samsung.galaxy.siii;

public class DripWidget {
	public static serverCom wCom = new serverCom();
}
