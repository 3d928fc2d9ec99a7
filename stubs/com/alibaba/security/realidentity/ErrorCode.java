package com.alibaba.security.realidentity;

// Stand-in for the identity verification error code: the real service can't be had here; the
// stand-in service passes no error code (null).

public class ErrorCode {
}
