/*
 * Plain data holder with three public string fields: id, name and number.
 */
package com.jalnevik.walbum.utils;

public class AddressBookUser
{
    public String   id;
    public String   name;
    public String   number;
}
