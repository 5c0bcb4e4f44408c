/*
 * Plain mutable record for one user in a search result.
 */
package com.gardavik.api;

public class UserItem{
    public String uid;
    public String nick;
    public String portrait;

    public String location;
    public boolean focused;
}
