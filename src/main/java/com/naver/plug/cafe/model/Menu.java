/*
 * A plain model pairing a board's numeric id with its display name.
 */
package com.naver.plug.cafe.model;

import com.naver.plug.core.model.BaseModel;

/**
 * A cafe menu (a board of articles).
 */
public class Menu extends BaseModel {
    public int menuId;
    public String menuName;

    /**
     * Leaves menuId at 0 and menuName null.
     */
    public Menu() {
    }

    public Menu(int menuId, String menuName) {
        this.menuId = menuId;
        this.menuName = menuName;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getMenuName() {
        return menuName;
    }
}
