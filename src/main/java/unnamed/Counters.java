package unnamed;

public final class Counters
{
	public static int[] values = new int[40];
	public static int[] limits = new int[40];

	/**
	 * Listed ids are blocked while the matching counter is negative. Ids 158 to 178 are blocked
	 * while their tileFlags entry is 0.
	 */
	public static boolean isBlocked(int id) {
		switch (id) {
			case 41:
				if (PlayerData.getCounter(79, 1) < 0) {
					return true;
				}
				break;
			case 64:
				if (PlayerData.getCounter(86, 1) < 0) {
					return true;
				}
				break;
			case 77:
				if (PlayerData.getCounter(81, 1) < 0) {
					return true;
				}
				break;
			case 92:
				if (PlayerData.getCounter(83, 1) < 0) {
					return true;
				}
				break;
			case 100:
				if (PlayerData.getCounter(85, 1) < 0) {
					return true;
				}
				break;
			case 106:
				if (PlayerData.getCounter(84, 1) < 0) {
					return true;
				}
				break;
			case 126:
				if (PlayerData.getCounter(90, 1) < 0) {
					return true;
				}
				break;
			case 128:
				if (PlayerData.getCounter(82, 1) < 0) {
					return true;
				}
				break;
			case 137:
				if (PlayerData.getCounter(80, 1) < 0) {
					return true;
				}
				break;
			case 138:
				if (PlayerData.getCounter(91, 1) < 0) {
					return true;
				}
		}
		if (id >= 158 && id <= 178 && MapView.tileFlags[id] == 0) {
			return true;
		}
		return false;
	}
}
