/*
 * Checks whether an id is blocked: some ids need a specific item in the player's inventory, and
 * one id range depends on MapView's defeat flags. It also holds two static 40-entry int arrays
 * that the shown code never reads.
 */
package unnamed;

public final class Counters
{
	public static int[] values = new int[40];
	public static int[] counters = new int[40];

	/**
	 * Listed ids are blocked while the player lacks the matching item. Ids 158 to 178 are blocked
	 * while their defeatedNpcs entry is 0.
	 */
	public static boolean isBlocked(int id) {
		// findItemSlot returns a negative value when the item with count 1 is not found. Ids not
		// listed here skip straight to the range check below.
		switch (id) {
			case 41:
				if (PlayerData.findItemSlot(79, 1) < 0) {
					return true;
				}
				break;
			case 64:
				if (PlayerData.findItemSlot(86, 1) < 0) {
					return true;
				}
				break;
			case 77:
				if (PlayerData.findItemSlot(81, 1) < 0) {
					return true;
				}
				break;
			case 92:
				if (PlayerData.findItemSlot(83, 1) < 0) {
					return true;
				}
				break;
			case 100:
				if (PlayerData.findItemSlot(85, 1) < 0) {
					return true;
				}
				break;
			case 106:
				if (PlayerData.findItemSlot(84, 1) < 0) {
					return true;
				}
				break;
			case 126:
				if (PlayerData.findItemSlot(90, 1) < 0) {
					return true;
				}
				break;
			case 128:
				if (PlayerData.findItemSlot(82, 1) < 0) {
					return true;
				}
				break;
			case 137:
				if (PlayerData.findItemSlot(80, 1) < 0) {
					return true;
				}
				break;
			case 138:
				if (PlayerData.findItemSlot(91, 1) < 0) {
					return true;
				}
		}
		// defeatedNpcs is indexed by the id itself, so it needs at least 179 entries. For example,
		// id 160 is blocked while defeatedNpcs[160] is 0.
		if (id >= 158 && id <= 178 && MapView.defeatedNpcs[id] == 0) {
			return true;
		}
		return false;
	}
}
