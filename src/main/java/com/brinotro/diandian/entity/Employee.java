/*
 * Holds one employee account record and maps numeric role codes to display labels.
 */
package com.brinotro.diandian.entity;

import java.io.Serializable;

public final class Employee implements Serializable {

    public String name;
    public Integer role;
    public String cellPhone;
    public String password;

    public Integer validated;
    private Integer version;
    public String restaurantId;
    public String realName;

    /**
     * Returns a label for role codes 0 through 4 and null for any other code, such as 5 or -1.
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

    /**
     * Takes a primitive int and boxes it, so this method cannot set role to null.
     */
    public final void setRole(int role){
        this.role = role;
    }

    public Employee() {

    }

    /**
     * password is not a parameter and stays null.
     */
    public Employee(String name, Integer role, String cellPhone, Integer validated, Integer version, String restaurantId, String realName) {
        this.name = name;
        this.role = role;
        this.cellPhone = cellPhone;
        this.validated = validated;
        this.version = version;
        this.restaurantId = restaurantId;
        this.realName = realName;
    }
}
