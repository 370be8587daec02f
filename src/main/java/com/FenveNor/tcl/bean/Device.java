/*
 * Serializable holder for a device's name, operation data, MAC, IP and router Id.
 */
package com.FenveNor.tcl.bean;

import java.io.Serializable;

public class Device implements Serializable {
    private static final long serialVersionUID = 1L;
    public String deviceName;// 设备名称
    public String devdata;// 需要操作的设备数据
    public String mac;
    public String ip;
    public int Id = -1;// 记录对应的路由器Id,-1表示不存在任何路由器（默认全部设备的Id都为-1）

}
