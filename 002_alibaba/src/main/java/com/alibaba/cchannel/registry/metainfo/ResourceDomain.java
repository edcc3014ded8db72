/*
 * Models the domain a resource belongs to as a named value with four predefined constants, where
 * DEFAULT is the same object as ALIYUN. Identity is by name only, so any instance built from a
 * name equals the matching constant and hashes to the same bucket.
 */
package com.alibaba.cchannel.registry.metainfo;

public final class ResourceDomain {

	public static ResourceDomain TAOBAO = new ResourceDomain("taobao");
	public static ResourceDomain ALIPAY = new ResourceDomain("alipay");
	public static ResourceDomain ALIYUN = new ResourceDomain("aliyun");
	public static ResourceDomain CCP = new ResourceDomain("ccp");
	public static ResourceDomain DEFAULT = ALIYUN;
	public static ResourceDomain[] VALUES = new ResourceDomain[4];
	static {
		VALUES[0] = TAOBAO;
		VALUES[1] = ALIPAY;
		VALUES[2] = ALIYUN;
		VALUES[3] = CCP;
	}
	
	/**
	 * Always builds a new instance, even for a known name; valueOf("taobao") is not the TAOBAO
	 * object but equals it because equals compares names.
	 */
	public static ResourceDomain valueOf(String s){
		return new ResourceDomain(s);
	}
	
	public static ResourceDomain[] values(){
		return VALUES;
	}
	

	private String name;

	public ResourceDomain(String name) {
		super();
		this.name = name;
	}
	
	public final String getName(){
		return name;
	}
	
	@Override
	public final String toString() {
		return name;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceDomain other = (ResourceDomain) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	
	

}
