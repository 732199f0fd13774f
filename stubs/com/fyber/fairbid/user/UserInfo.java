// Stand-in for Fyber FairBid's user info: present so that the app finds the Fyber SDK (it calls Inneractive's).
package com.fyber.fairbid.user;

public class UserInfo {
}
