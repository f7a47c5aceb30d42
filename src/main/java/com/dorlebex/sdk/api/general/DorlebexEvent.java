package com.dorlebex.sdk.api.general;

public class DorlebexEvent {
    private String title;
    private int code;

    /**
     * The code is fixed at construction. The title stays null until set.
     */
    public DorlebexEvent(int code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCode() {
        return code;
    }
}
