/*
 * Holds the static item tables, one entry per item index 0 to 91 in itemNames and itemFlags, and
 * loads item description text from the bundled resource "/0.bin". loadText treats itemOffsets as
 * running byte offsets into that resource. Item i's text spans from itemOffsets[i] up to
 * itemOffsets[i + 1]. The bytes are unmasked with GameResources.keyCodes[0] and decoded as UTF-8.
 * Item 77 skips the resource and builds its text from itemNames[77]. Each call opens the resource
 * again, reads only the slice it needs and closes it.
 */
package unnamed;

import GMUD.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class Messages
{
	public static int[] itemAttributes = new int[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 160, 0, 0, 0, 30, 0, 0, 120, 0, 0, 0, 
		20, 0, 0, 180, 200, 0, 0, 150, 0, 0, 160, 0, 0, 0, 55, 0, 0, 240, 
		0, 0, 0, 100, 0, 0, 60, 0, 0, 0, 50, 0, 0, 80, 0, 0, 
		0, 35, 1, 0, 50, 0, 0, 0, 2000, 1, 0, 80, 0, 0, 0, 3000, 
		1, 1, 1, 0, 0, 0, 3000, 2, 1, 25, 0, 255, 0, 600, 2, 1, 
		17, 0, 0, 0, 100, 2, 6, 5, 0, 0, 0, 50, 2, 6, 15, 0, 
		0, 0, 1500, 2, 1, 55, 5, 253, 0, 30000, 2, 1, 25, 0, 0, 0, 
		1000, 2, 6, 25, 0, 255, 0, 600, 2, 6, 10, 0, 0, 0, 70, 2, 
		9, 1, 0, 0, 0, 10, 2, 6, 15, 0, 0, 0, 1000, 2, 7, 28, 
		0, 254, 0, 700, 2, 9, 20, 0, 0, 0, 500, 2, 1, 35, 3, 0, 
		0, 800, 2, 1, 55, 0, 254, 0, 20000, 2, 9, 70, 0, 254, 0, 34464, 
		2, 9, 35, 0, 0, 0, 20000, 2, 1, 40, 0, 255, 0, 20000, 2, 9, 
		55, 0, 255, 0, 40000, 2, 6, 15, 0, 0, 0, 5500, 2, 1, 35, 0, 
		0, 0, 9464, 2, 1, 55, 0, 254, 0, 50000, 2, 7, 35, 0, 0, 0, 
		5000, 2, 6, 65, 0, 0, 0, 7000, 2, 7, 20, 0, 0, 0, 1000, 2, 
		6, 30, 0, 0, 0, 1000, 2, 6, 45, 0, 0, 0, 10000, 2, 6, 60, 
		0, 0, 0, 30000, 2, 6, 30, 0, 0, 0, 700, 3, 2, 45, 0, 3, 
		0, 50000, 3, 0, 0, 0, 0, 0, 100, 3, 0, 0, 0, 0, 0, 20, 
		3, 2, 5, 0, 0, 0, 8, 3, 2, 15, 0, 0, 0, 500, 3, 3, 
		15, 0, 255, 0, 1000, 3, 2, 10, 0, 0, 0, 600, 3, 0, 0, 0, 
		0, 0, 20, 3, 10, 5, 0, 0, 0, 300, 3, 0, 0, 0, 0, 0, 
		20, 3, 0, 0, 0, 0, 0, 40, 3, 2, 8, 0, 0, 0, 100, 3, 
		10, 10, 0, 3, 0, 300, 3, 2, 0, 0, 10, 0, 300, 3, 2, 0, 
		0, 6, 0, 14464, 3, 2, 10, 0, 5, 0, 1500, 3, 2, 1, 0, 0, 
		0, 10, 3, 0, 3, 3, 0, 0, 100, 3, 4, 5, 0, 2, 0, 2000, 
		3, 2, 5, 5, 0, 0, 500, 3, 2, 5, 0, 0, 0, 300, 3, 2, 
		15, 0, 0, 0, 400, 3, 2, 4, 0, 0, 0, 600, 3, 3, 60, 0, 
		251, 0, 10000, 3, 3, 10, 0, 5, 0, 2000, 3, 2, 10, 0, 8, 0, 
		3000, 3, 2, 4, 0, 0, 0, 600, 3, 3, 45, 0, 253, 0, 5000, 3, 
		3, 40, 0, 0, 0, 5000, 4, 0, 1, 20, 60, 3000, 500, 4, 0, 1, 
		15, 10, 0, 150, 4, 0, 3, 20, 50, 1000, 150, 4, 0, 0, 25, 55, 
		2000, 100, 5, 0, 0, 0, 0, 0, 50, 3, 9, 0, 0, 0, 0, 300, 
		0, 0, 250, 0, 0, 0, 250, 3, 5, 2, 0, 2, 0, 5000, 5, 0, 
		0, 0, 0, 0, 100, 2, 0, 0, 0, 0, 0, 100, 3, 0, 0, 0, 
		0, 0, 100, 5, 0, 0, 0, 0, 0, 100, 5, 0, 0, 0, 0, 0, 
		100, 5, 0, 0, 0, 0, 0, 100, 5, 0, 0, 0, 0, 0, 100, 5, 
		0, 0, 0, 0, 0, 100, 5, 0, 0, 0, 0, 0, 100, 5, 0, 0, 
		0, 0, 0, 100, 5, 0, 0, 0, 0, 0, 100, 5, 0, 0, 0, 0, 
		0, 100, 1, 1, 1, 0, 0, 0, 3000, 3, 3, 70, 0, 0, 0, 5000, 
		5, 0, 0, 0, 0, 0, 100, 5, 0, 0, 0, 0, 0, 100
	};

	public static int[] itemFlags = new int[] {
		0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	public static String[] itemNames = new String[] {
		"", "烤鸡腿", "包子", "酥油茶", "翡翠豆腐", "猪肉", "糖葫芦", "白玉豆腐", "金创药", "生肌膏", 
		"海外仙丹", "钢刀", "菜刀", "匕首", "檀香扇", "护手\u9264", "杀猪刀", "长剑", "缝衣针", "麻绳", 
		"园工剪", "钢杖", "长鞭", "鬼头刀", "紫金刀", "梨花鞭", "拂尘", "柳玉刀", "红拂", "白玉萧", 
		"花碟扇", "河豚毒", "精钢杖", "青锋剑", "铁拐", "铁剑", "楚妃剑", "凝碧剑", "细剑", "黑衣", 
		"老花镜", "绿牡丹", "布衣", "精制布衣", "皮背心", "粉红绸衫", "红杜鹃", "绣花小鞋", "白玫瑰", 
		"茶花", "轻花绸衫", "洒花缎鞋", "宝蓝缎衫", "夜行衣", "绿水罗衣", "轻纱长裙", "黑眼罩", "披风", 
		"武道服", "道袍", "白罗袍", "绸袍", "金锁子甲", "降魔袍", "霓虹羽衣", "雪山白袍", "亮银甲", 
		"豹皮", "拳经", "焦黄纸页", "惊天刀谱", "手抄本", "毛笔", "钓杆", "鲤鱼", "牛皮束带", "鱼篓", 
		"自制武器", "自制装备", "青龙坛地图", "地罡坛地图", "朱雀坛地图", "山岚坛地图", "玄武坛地图", 
		"紫煞坛地图", "天微坛地图", "白虎坛地图", "石料", "王蛇胆", "王蛇皮", "兽王令牌", "茅山令牌"
	};

	/**
	 * There are 93 entries, one more than the item count, so itemOffsets[i + 1] exists for every
	 * index 0 to 91. From index 79 on, every value is 4590.
	 */
	public static int[] itemOffsets = new int[] {
		0, 0, 53, 93, 143, 174, 215, 255, 285, 357, 440, 520, 575, 658, 697, 777, 
		877, 907, 977, 1010, 1067, 1100, 1130, 1151, 1269, 1340, 1445, 1532, 1622, 1720, 1793, 1874, 
		1967, 2025, 2068, 2121, 2168, 2217, 2307, 2369, 2474, 2537, 2567, 2591, 2618, 2698, 2774, 2804, 
		2834, 2864, 2891, 2977, 3032, 3105, 3188, 3243, 3310, 3340, 3404, 3459, 3505, 3589, 3632, 3659, 
		3692, 3775, 3836, 3863, 3915, 4020, 4137, 4238, 4335, 4397, 4454, 4484, 4523, 4566, 4578, 4590, 
		4590, 4590, 4590, 4590, 4590, 4590, 4590, 4590, 4590, 4590, 4590, 4590, 4590
	};

	public static String loadText(int index) {
		// The upper bound 91 matches the 92 item names and keeps index + 1 inside itemOffsets.
		if (index < 0 || index > 91) {
			return "";
		}
		if (index == 77) {
			return "这是一件你自制的兵器,靠近手柄处写了一行小字:" + itemNames[77];
		}
		int offset = itemOffsets[index];
		int length = itemOffsets[index + 1] - itemOffsets[index];
		// Equal neighbouring offsets mean an item has no text. That covers item 0 (0 to 0) and
		// items 79 and above (4590 to 4590). Example: item 2 reads 93 - 53 = 40 bytes starting at
		// byte 53, and item 78 reads 12 bytes starting at 4578.
		if (length == 0) {
			return "";
		}
		try {
			byte[] bytes = new byte[length];
			DataInputStream stream = new DataInputStream(GameMidlet.GetGameMidlet().getClass().getResourceAsStream("/0.bin"));
			stream.skipBytes(offset);
			stream.readFully(bytes, 0, length);
			stream.close();
			// each byte of the resource is XOR-masked with the first key code
			int key = GameResources.keyCodes[0];
			for (int i = 0; i < length; ++i) {
				// Java bytes are signed, so negative bytes are first moved into 0 to 255, masked,
				// and then mapped back into the signed range. Example: byte -1 becomes 255; a
				// masked result of 200 is stored as -56.
				int value = bytes[i];
				if (value < 0) {
					value = 256 + value;
				}
				value = value ^ key;
				if (value > 127) {
					value = -(256 - value);
				}
				bytes[i] = (byte)value;
			}
			// An unknown encoding raises UnsupportedEncodingException, which is an IOException, so
			// it ends in the same catch as a read failure.
			String text = new String(bytes, "UTF-8");
			return text;
		} catch (IOException ex) {
			// On a failed read the error is printed and an empty string is returned, the same
			// result as an item with no text.
			System.out.println(ex.toString());
			return "";
		}
	}
}
