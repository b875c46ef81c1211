package com.umeng.message.push;

public final class R {
	public static final class id{
		public static final int u_push_notification_banner_image=0x7f0804bb;
		public static final int u_push_notification_content=0x7f0804bc;
		public static final int u_push_notification_icon=0x7f0804bd;
		public static final int u_push_notification_title=0x7f0804be;
		public static final int u_push_notification_top=0x7f0804bf;

		private id(){
		}
	}

	public static final class layout{
		public static final int upush_bar_image_notification=0x7f0b018a;
		public static final int upush_notification_banner=0x7f0b018c;

		private layout(){
		}
	}

	public static final class style{
		public static final int UPushNotifyActivity=0x7f0e0185;

		private style(){
		}
	}

	public static final class xml{
		public static final int network_security_config=0x7f100002;

		private xml(){
		}
	}

	/**
	 * 不实例化此类
	 */
	private R(){
	}
}
