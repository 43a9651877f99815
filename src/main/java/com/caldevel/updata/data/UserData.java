/*
 * Holds the launcher's player settings as strings: the player name, which is the only field with a
 * setter, and fixed defaults for maximum memory in MB and window width and height.
 */
package com.caldevel.updata.data;

public class UserData {

    private String userName = "";//玩家名, 空则开始游戏时提示输入

    private String RAM = "2048";//最大内存(MB), 须大于1024

    private String clientWidth = "1024";//游戏窗口宽度 ---最小1024

    private String clientHeight = "576";//游戏窗口高度 ---最小576, 16:9

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRAM() {
        return RAM;
    }

    public String getClientWidth() {
        return clientWidth;
    }

    public String getClientHeight() {
        return clientHeight;
    }
}
