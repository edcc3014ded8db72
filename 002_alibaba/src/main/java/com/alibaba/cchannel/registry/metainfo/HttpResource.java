/*
 * Describes an HTTP-backed resource as a URL plus the HTTP method and target used to reach it,
 * with GET and tae as defaults until a setter replaces them.
 */
package com.alibaba.cchannel.registry.metainfo;

public class HttpResource extends Resource{

	private static final long serialVersionUID = 3776246829839971935L;
	
	private String url;
	
	private HttpMethod httpMethod = HttpMethod.GET;
	
	private HttpTarget httpTarget = HttpTarget.tae;

	/**
	 * Every instance is marked as HTTP, so callers can switch on the resource type without
	 * checking the class.
	 */
	public HttpResource(){
		this.setResourceType(ResourceType.HTTP);
	}
	
	public String getUrl() {
		return url;
	}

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
