/*
 * Plain holder for a router's Id, name and password.
 */
package com.FenveNor.tcl.bean;

public class Router {
	public int Id;
	public String routerName;
	public String routerPas;// 记录路由器名称和密码
}
