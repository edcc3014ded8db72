/*
 * Describes a resource reached over HTTP by URL and method. The constructor marks its resource
 * type as HTTP. The method defaults to GET and the target to tae. ResourceUtil keeps the tae
 * default when the JSON has no httpTarget key.
 */
package com.alibaba.cchannel.registry.metainfo;

/**
 * 根据HTTPMethod和URL唯一调用发起调用
 */
public class HttpResource extends Resource {

	private static final long serialVersionUID = 3776246829839971935L;

	private String url;

	private HttpMethod httpMethod = HttpMethod.GET;

	private HttpTarget httpTarget = HttpTarget.tae;


	public HttpResource() {
		this.setResourceType(ResourceType.HTTP);

	}


	public String getUrl() {
		return url;
	}

	/**
	 * The URL has no default; ResourceUtil always sets it from a required url key.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public HttpTarget getHttpTarget() {
		return httpTarget;
	}

	public void setHttpTarget(HttpTarget httpTarget) {
		this.httpTarget = httpTarget;
	}

	@Override
	public String toString() {
		return "HttpResource [url=" + url + ", httpMethod=" + httpMethod
				+ ", httpTarget=" + httpTarget + "]";
	}

}
