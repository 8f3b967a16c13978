/*
 * Callback type whose Process receives a command pair with its decoded payload; this default body
 * does nothing.
 */
package com.teldavan.part;

/**
 * 数据包处理接口
 * 
 *
 */
public class PacketListen {
	public void Process(int cmd1, int cmd2, IUnknowType type)
	{
	}
}
