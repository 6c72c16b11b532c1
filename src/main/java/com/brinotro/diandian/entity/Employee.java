package com.brinotro.diandian.entity;

import java.io.Serializable;

public final class Employee implements Serializable {

    public String name;
    public Integer role;
    public String account;
    public String code;

    public Integer status;
    private Integer level;
    public String contact;
    public String remark;

    /**
     * Codes 0 to 4 map to display labels; any other code yields null.
     */
    public static String roleName(int role) {
        String roleName = null;
        switch (role) {
            case 0:
                roleName = "餐厅所有者";
                break;
            case 1:
                roleName = "服务员";
                break;
            case 2:
                roleName = "后厨管理员";
                break;
            case 3:
                roleName = "收银员";
                break;
            case 4:
                roleName = "餐厅管理者";
                break;
        }

        return roleName;
    }

    public final void setRole(int role){
        this.role = role;
    }

    public Employee() {

    }

    /**
     * code is not a parameter and stays null.
     */
    public Employee(String name, Integer role, String account, Integer status, Integer level, String contact, String remark) {
        this.name = name;
        this.role = role;
        this.account = account;
        this.status = status;
        this.level = level;
        this.contact = contact;
        this.remark = remark;
    }
}
