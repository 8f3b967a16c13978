/*
 * Turns server error codes into Chinese messages for the user. One static error string is shared
 * by all instances. setError writes it. getError and getErr sort it by length and first digit,
 * then look the message up in ERROR_WORDS. GetGameError works on its own: it indexes the
 * three-level gameerror table by group, entry and parameter. After a lookup that succeeds,
 * getError sets the stored code back to "-1", so the next call returns an empty string. getErr
 * leaves the stored code in place.
 */
package com.teldavan.gtwgamesdk;

public class GTWGameError {

	/**
	 * "-1" means no error is pending, and both readers return an empty string for it.
	 */
	private static String error = "-1";
	
	/**
	 * Indexed as group, then entry, then parameter. Position 0 of each non-empty entry is the
	 * success text, and group 0 has no entries at all.
	 */
	public static String[][][] gameerror = 
		{
		  // 错误码数组
		  {},
		  {{"成功","用户已经登录","用户键值和验证码不匹配"}},
		  {{"成功","重复添加好友","超过最大数量"},
		   {"成功","好友不存在"} }, 
		  {{"成功","获取列表失败"},
		   {"成功","购买失败","金币不足"},
		   {"成功","购买失败","金币不足"},
		   {"成功","获取失败"},
		   {"成功","操作失败","数量不足"} },
		  {{"成功","消息中含有敏感文字，无法发送","发送失败"},
		   {"成功","删除失败"}},
		  {{"成功","上传失败"},
		   {"成功","下载失败"}},	      
		  {{"成功","上传失败"},
		   {"成功","下载失败"}},
		  {{"成功","下载列表失败"},
		   {"成功","操作失败","金币不足"},
		   {"成功","上传失败"}},
		  {{"成功","获取失败"},
		   {"成功","上传失败"}},	      
		  {{"成功","获取失败"},
		   {"成功","上传失败"},
		   {"成功","获取失败"},
		   {"成功","上传失败"}},
		  {{"成功","获取失败"},
		   {"成功","获取失败"}},
		  {{"成功","上传失败"},
		   {"成功","下载失败"}},
		   {{""},
	        {""},
	        {""},
	        {""},
	        {""},
	        {""}},
		  		{{"成功","名字中含有敏感词组","此名字已经存在"},
		  		 {"成功","没有找到玩家","玩家没有上传属性"},
		  		 {"成功","验证码不存在","验证码已被使用","玩家已经使用过该类型的验证码","使用验证码失败"},
		  		 {"成功","获取失败"},
		  		 {"成功","获取失败"}}
	  };
	
	// The low byte of errcode selects the group, the remaining bits the entry within it.
	public static String GetGameError(int errcode, int errparam) {
		// Example: errcode 0x0102 gives group 2 and entry 1, so errparam 1 returns "好友不存在". There
		// is no bounds check, so an index out of range throws ArrayIndexOutOfBoundsException.
		return gameerror[errcode & 0xFF][errcode >> 8][errparam];
	}
	
	
	/**
     * Row 0: messages for four-digit server codes starting with "3" (3001 is the first entry).
     * Row 1: messages indexed directly by the numeric error code.
     */
    private static String[][] ERROR_WORDS = { 
        { "用户名或密码错误", "注册用户名重复", "注册用户失败",
            "用户不存在", "更新用户失败", "修改用户密码失败", "旧密码错误",
            "无法返回用户总数", "获取用户列表错误", "昵称修改失败", "按照条件检索用户错误",
            "注册游戏失败","登出帐户失败","返回用户信息错误",
            "游戏不存在","上传分数失败","上传的积分比服务器上的小","下载积分失败",
            "用户未登录","上传属性失败","下载属性失败","获得道具失败","购买道具失败","数量不足，无法购买",
            "-1",
            "获得背包物品失败","背包已满","对应物品不存在","取回物品失败",
            "取回的数量超过最大值",
            "表示用户已经登录","获得好友列表失败","删除好友失败","好友不存在","申请添加好友失败",
            "不能重复发送请求","此玩家已经是好友，不能添加","没有申请直接添加好友失败","添加好友失败",
            "获得公告失败","获得玩家列表失败", "获得游戏列表失败", "获得游戏详细信息错误", 
            "验证用户失败", "验证付费失败", "该用户没有付费状态", "同一个游戏中不能多次设置擂台", "游戏中擂台已满，不能再设置",
            "获得擂台列表失败", "挑战擂台失败", "上传PK结果失败", "下载PK结果失败",
            "开启成就失败", "获取成就失败","上传存档失败","下载存档失败",
            "下载胜率失败","下载自己擂台列表失败", "增加在线背包数量失败", "获取陌生人失败",
            "您的输入信息有非法字符","发送留言失败","好友数量超过上限","不能加自己为好友",
            "不能给自己留言","该昵称已经存在","获得IP地址失败","摆擂失败","背包数量不足","获得消息，PK通知，好友申请的数量失败",
            "获得平台所有游戏失败","获得游戏时长失败","用户同步失败","返回玩家消费金额失败",
            "返回用户自定义数据失败","","获取PVP列表失败","上传PVP结果失败","获取PVP属性失败",
            "金币不足","","搜索玩家失败","返回存档时间失败","修改昵称失败","昵称重复","昵称不合法",
            "获取在线BOSS失败","不能挑战","上传挑战BOSS失败","-1","-1","-1","-1","-1",
            "-1","-1","-1","-1","-1","-1","CD-KEY错误","此CD-KEY已经被使用","您已经使用过CD-KEY" },

        { "对应物数量为0", "协议头不存在" ,"连接失败，请检查网络连接状况。", "传入数据不正确", "服务器上没有相应数据"
        	,"您输入的字符过长", "您没有登录或已经掉线", "用户名或密码为空" ,"您输入的字符过长"
            ,"您的输入包含非法字符", "游戏验证失败(请检查游戏ID与验证码是否正确)。","登出失败","必填信息不能为空"
            ,"用户名过短","用户名过长","密码不能少于6个字符","密码过长","昵称过长","年龄不合法","性别不合法","生日不合法"
            ,"电话号码不合法","邮箱地址过长","请在登录后更改信息","更新用户信息失败","密码不能为空","旧密码错误"
            ,"新密码过长","修改密码失败","上传积分失败","传入二进制数据超过最大允许值","上传属性失败","购买道具失败"
            ,"删除好友失败","申请添加好友失败","添加好友失败","聊天服务器链接失败","网络繁忙，请您稍后再试！","连接超时","连接服务器失败"
            ,"数据错误，请重试。","获取分区列表失败","错误的卡类型" 
           }  
    };

    
    public static String getError() {
    	
    	int errCode;
    	String reerr = "";

        // Example: "3005" takes the substring "005", parses it to 5 and subtracts 1, giving index
        // 4, which is "更新用户失败".
        if (error.length()==4 && error.startsWith("3")) {
        	
        	try {
        		errCode = Integer.parseInt(error.substring(1, 4))-1;
        	} catch (Exception e) {
        		errCode = -1;
        		e.printStackTrace();
        	}

            if (errCode <= ERROR_WORDS[0].length - 1 && errCode >= 0) {
            	// The stored code is cleared only when a message is found. A code that is out of
            	// range stays stored.
            	error="-1";
                reerr = ERROR_WORDS[0][errCode];
            }

        } else if (error.length()>=4 && error.startsWith("4")) {
            
        	reerr = "无此协议";
        	
        } else if(error.equals("-1")){
        	
        	reerr = "";
        	
        } else {
        	
        	// Any other string is parsed as a whole index into row 1. For example, "2" gives
        	// "连接失败，请检查网络连接状况。". Text that is not a number, a negative value, or a value past the
        	// end of the row all give an empty string.
        	try {
        		errCode = Integer.parseInt(error);
        	} catch (Exception e) {
        		errCode = -1;
        		e.printStackTrace();
        	}
        	
            if (errCode <= ERROR_WORDS[1].length - 1 && errCode >= 0) {
            	error="-1";
                reerr = ERROR_WORDS[1][errCode];
            }
        }
        
        return reerr;
	}
    
    /**
     * Sorts the code the same way as getError but never resets the stored code, so repeated calls
     * return the same message. Its "4" branch matches only strings of exactly four characters.
     */
    protected String getErr() {

    	int errCode;
    	String reerr = "";

        if (error.length()==4 && error.startsWith("3")) {
        	
        	try {
        		errCode = Integer.parseInt(error.substring(1, 4))-1;
        	} catch (Exception e) {
        		errCode = -1;
        		e.printStackTrace();
        	}

            if (errCode <= ERROR_WORDS[0].length - 1 && errCode >= 0) {
                reerr = ERROR_WORDS[0][errCode];
            }

        } else if (error.length()==4 && error.startsWith("4")) {
            
        	reerr = "无此协议";
        	
        } else if(error.equals("-1")){
        	
        	reerr = "";
        	
        } else {
        	
        	try {
        		errCode = Integer.parseInt(error);
        	} catch (Exception e) {
        		errCode = -1;
        		e.printStackTrace();
        	}
            
            if (errCode <= ERROR_WORDS[1].length - 1 && errCode >= 0) {
                reerr = ERROR_WORDS[1][errCode];
            }
        }
        
        return reerr;
	}
    
    /**
     * Writes the static field, so a code set through any instance is seen by getError and by every
     * other instance.
     */
    protected void setError(String str) {
    	
    	error = str;
	}
}
