// Stand-in for the Umeng social SDK: the error an authorisation reports.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
