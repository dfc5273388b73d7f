/*
 * Stand-in for the ad/update service SDK (com.aduwant.ads.sdk): a recommended app, handed on as an
 * Intent extra. With no server, none is ever fetched.
 */
package com.aduwant.ads.sdk;

import java.io.Serializable;

public class RecommendApp implements Serializable {

	private static final long serialVersionUID = 1L;
}
