// Stand-in for the Umeng social SDK: the entity a social service reports its results about.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
