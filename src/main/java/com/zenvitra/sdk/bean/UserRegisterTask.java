package com.zenvitra.sdk.bean;

/** 账号注册(act=registry)：参数、签名与应答同 UserLoginTask */
public class UserRegisterTask extends UserLoginTask {

	public static UserRegisterTask newInstance() {
		return new UserRegisterTask();
	}
}
