// Stand-in for the Umeng social SDK: the kind of social service asked for.
package com.umeng.socialize.bean;

public enum RequestType {
    SOCIAL
}
