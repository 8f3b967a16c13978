/*
 * Static tables of Chinese UI labels: three primary labels, 38 title labels, 38 achievement goals
 * and 12 action verbs. Entries are addressed only by array position, so inserting or reordering an
 * entry shifts every later index. The title and goal tables have the same length, so any index
 * valid in one is valid in the other.
 */
package com.galvilin;

public class TextTable {
	public static final String[] primaryLabels = {
			"龙胆将军",
			"神雀丽姬",
			"鬼才道人"
	};
	public static final String[] titleLabels = {
			"初出茅庐",
			"三国新兵",
			"精锐老兵",
			"猛将",
			"骠骑大将军",
			"小商人",
			"大财主",
			"大陆富豪",
			"财力无双",
			"富甲天下",
			"什长",
			"战士",
			"精英",
			"游侠儿",
			"大英雄",
			"将神",
			"我爱包子",
			"健康杨梅汁",
			"收割者",
			"冷血杀手",
			"神器使者",
			"土匪克星",
			"邪恶收割者",
			"切勿弑君",
			"秘境守护者",
			"高山守护者",
			"云海守护者",
			"英雄救美",
			"这周我最强",
			"战栗时刻",
			"最高试炼",
			"最后的托付",
			"再一个千年",
			"华容道",
			"定军斩夏侯",
			"汉中王",
			"破幻境",
			"迷雾后的秘密"
	};
	/**
	 * Goals are grouped by kind: kill counts, money collected, levels reached, potions used, souls
	 * held, then bosses defeated and stages completed.
	 */
	public static final String[] achievementLabels = {
			"杀死20个敌人",
			"杀死100个敌人",
			"杀死500个敌人",
			"杀死1000个敌人",
			"杀死10000个敌人",
			"收集5千金钱",
			"收集3万金钱",
			"收集20万金钱",
			"收集100万金钱",
			"收集500万金钱",
			"达到10级",
			"达到30级",
			"达到50级",
			"达到70级",
			"达到85级",
			"达到99级",
			"使用999瓶红色药水",
			"使用999瓶蓝色药水",
			"拥有10000魂",
			"拥有99999魂",
			"获得一把地图武器",
			"击败强盗首领",
			"击败孟获",
			"击败司马懿",
			"击败于禁",
			"击败吕布",
			"击败夏侯惇",
			"击败曹操",
			"击败董卓",
			"击败许褚",
			"击败张辽",
			"击败黄忠",
			"击败鬼曹操",
			"完成华容道关卡",
			"完成定军山关卡",
			"完成汉中关卡",
			"完成七星幻境关卡",
			"完成洛阳关卡"
	};
	public static final String[] actionLabels = {
			"装备",
			"加点",
			"使用",
			"快捷",
			"精炼",
			"镶嵌",
			"附魔",
			"合成",
			"存放",
			"取出",
			"说明",
			"丢弃"
	};
}
