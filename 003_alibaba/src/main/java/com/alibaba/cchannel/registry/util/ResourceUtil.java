/*
 * Converts resources to and from JSON text and UTF-8 bytes. A single resource is a JSON object,
 * and a collection is a JSON array of them. Parsing switches on resourceType to build an
 * HsfResource or an HttpResource, then fills the fields they share. Writing mirrors this, fields
 * specific to the type first. Most JSON errors become IllegalStateException.
 */
package com.alibaba.cchannel.registry.util;

import com.alibaba.cchannel.registry.enums.Type;
import com.alibaba.cchannel.registry.metainfo.Domain;
import com.alibaba.cchannel.registry.metainfo.HsfResource;
import com.alibaba.cchannel.registry.metainfo.HttpMethod;
import com.alibaba.cchannel.registry.metainfo.HttpResource;
import com.alibaba.cchannel.registry.metainfo.HttpTarget;
import com.alibaba.cchannel.registry.metainfo.Param;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.registry.metainfo.ResourceType;
import com.alibaba.cloud.channel.data.schema.ListSchema;
import com.alibaba.cloud.channel.data.schema.MapSchema;
import com.alibaba.cloud.channel.data.schema.PrimitiveSchema;
import com.alibaba.cloud.channel.data.schema.Schema;
import com.alibaba.cloud.channel.data.schema.SetSchema;
import com.alibaba.cloud.channel.data.schema.StructSchema;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thrfit.org.apache.thrift.protocol.TStruct;

/**
 * 服务工具
 * 
 */
public abstract class ResourceUtil {

	/**
	 * These key names are shared by the writer and the reader, so renaming one changes the stored
	 * format and stops files already written from parsing.
	 */
	private static final String domain = "domain";

	private static final String resourceId = "resourceId";

	private static final String resourceName = "resourceName";

	private static final String resourceType = "resourceType";

	private static final String version = "version";

	private static final String ip = "ip";

	private static final String port = "port";
	
	private static final String params = "params";

	private static final String created = "created";

	private static final String returnType = "returnType";

	private static final String paramSchemas = "paramSchemas";
	//HSF interface name
	private static final String interfaceName = "interfaceName";
	
	//HSF method name
	private static final String methodName = "methodName";
	
	//HSF secure
	private static final String isSecure = "isSecure";
	
	//for Http
	private static final String url = "url";
	
	//whether the resource is carried as bytes or text
	private static final String isByte = "isByte";
	
	//HTTP Method 
	private static final String httpMethod = "httpMethod";
	
	private static final String httpTarget = "httpTarget";

	// the resource config
	private static final String timeout = "timeout";

	private static final String retry = "retry";

	private static final String rps = "rps";

	private static final String tps = "tps";

	private static final String paramName = "name";

	private static final String paramType = "type";

	/**
	 * The same charset is used for both encoding and decoding, so bytes from toByte decode back
	 * through toResource.
	 */
	private final static Charset utf8 = Charset.forName("utf-8");

	/**
	 * Rejects null up front; otherwise the switch on the resource type would fail later with a
	 * less clear error.
	 */
	public static byte[] toByte(Resource resource) {
		if (resource == null) {
			throw new IllegalArgumentException("resource can not be null");
		}
		return resourceToString(resource).getBytes(utf8);
	}

	/**
	 * May return null, because a record without a domain key is skipped instead of parsed.
	 */
	public static Resource toResource(byte[] b) {

		return stringToResource(new String(b, utf8));

	}

	/**
	 * Each element must be a JSON object, or the cast throws ClassCastException. When two elements
	 * share a resourceId, the later one replaces the earlier one in the returned map.
	 */
	public static Map<Integer, Resource> stringToResources(String text) {
		Map<Integer, Resource> services = new HashMap<Integer, Resource>();
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = (JSONObject) array.get(i);
				Resource resource = JSONObjectToService(json);
				// records without a domain are skipped
				if (resource != null) {
					services.put(resource.getResourceId(), resource);
				}
			}
			return services;
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}
	}

	/**
	 * parse json string to resource
	 */
	public static Resource stringToResource(String text) {
		JSONObject json = null;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}
		return JSONObjectToService(json);

	}

	/**
	 * Keys read with getString, getInt, getLong or getBoolean are required, and a missing one ends
	 * in IllegalStateException. An unknown resourceType name throws IllegalArgumentException from
	 * valueOf, and this method does not wrap that exception.
	 */
	private static Resource JSONObjectToService(JSONObject json) {
		HsfResource hsfResource = null;
		HttpResource httpResource = null;
		Resource resource = null;
		try {
			
			String rType = json.getString(resourceType);
			ResourceType rt = ResourceType.valueOf(rType);
			switch (rt) {
				case HSF:
					hsfResource = new HsfResource();
					resource = hsfResource;
					hsfResource.setInterfaceName(json.getString(interfaceName));
					hsfResource.setMethodName(json.getString(methodName));
					hsfResource.setResourceType(rt);
					// For HSF, isByte is optional and isSecure is required; for HTTP below, isByte
					// is required.
					if(json.has(isByte)){
						hsfResource.setByte(json.getBoolean(isByte));
					}					
					hsfResource.setSecure(json.getBoolean(isSecure));
					break;
				case HTTP:
					httpResource = new HttpResource();
					resource = httpResource;
					// httpMethod is required. When httpTarget is absent, the constructor's default
					// stays in place.
					httpResource.setHttpMethod(HttpMethod.valueOf(json.getString(httpMethod)));
					if(json.has(httpTarget)){
						httpResource.setHttpTarget(HttpTarget.valueOf(json.getString(httpTarget)));
					}
					
					httpResource.setByte(json.getBoolean(isByte));
					httpResource.setUrl(json.getString(url));
					break;
				default:
					throw new IllegalStateException("convert resource error");
			}


			// This check runs after the fields specific to the type, so a record missing its
			// domain must still carry valid type-specific fields or it throws instead of being
			// skipped.
			if (!json.has(domain)) {
				//当我们解析时，如果domain没了，则我们忽略此条数据，不解析
				return null;
			}
			resource.setDomain(Domain
					.valueOf((json.getString(domain))));
			// resourceId, resourceName, version and created are required here, and retry, rps,
			// timeout and tps are required below.
			resource.setResourceId(json.getInt(resourceId));
			resource.setResourceName(json.getString(resourceName));
			resource.setVersion(json.getString(version));

			// ip and port are optional. The writer drops the ip key when ip is null, so a missing
			// key must be tolerated here.
			if (json.has(ip)) {
				resource.setIp(json.getString(ip));
			}
			if (json.has(port)) {
				resource.setPort((json.getInt(port)));
			}
			resource.setCreated(json.getLong(created));
			if (json.has(params)) {
				//将JSONArray转换成List<Param>
				JSONArray array = json.getJSONArray(params);
				resource.setParams(toParams(array));
			}
			
			// When getSchema returns null for a type, the return type is left unset instead of
			// being set to null.
			if (json.has(returnType)) {
				Type type = Type.valueOf(json.getString(returnType));
				Schema schema = getSchema(type);
				if (schema != null) {
					resource.setReturnType(schema);
				}
			}
			if (json.has(paramSchemas)) {
			}
			resource.setResourceType(rt);
			resource.setRetry((json.getInt(retry)));
			resource.setRps((json.getInt(rps)));
			resource.setTimeout(json.getLong(timeout));
			resource.setTps(json.getInt(tps));

			return resource;
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}
	}

	/**
	 * Maps a Type to a schema. Collection types always get string elements, for example LIST gives
	 * a ListSchema of STRING and MAP gives a MapSchema from STRING to STRING. Any Type not listed
	 * here returns null.
	 */
	private static Schema getSchema(Type type) {

		Object result = null;
		switch (type) {
			case STRING:
				result = PrimitiveSchema.STRING;
				break;
			case BOOL:
				result = PrimitiveSchema.BOOL;
				break;
			case BYTE:
				result = PrimitiveSchema.BYTE;
				break;
			case CHAR:
				result = PrimitiveSchema.CHAR;
				break;
			case SHORT:
				result = PrimitiveSchema.I16;
				break;
			case LONG:
				result = PrimitiveSchema.I64;
				break;
			case DOUBLE:
				result = PrimitiveSchema.DOUBLE;
				break;
			case LIST:
				result = new ListSchema(PrimitiveSchema.STRING);
				break;
			case SET:
				result = new SetSchema(PrimitiveSchema.STRING);
				break;
			case MAP:
				result = new MapSchema(PrimitiveSchema.STRING,
						PrimitiveSchema.STRING);
				break;
			// STRUCT gets a schema over a new TStruct built with no arguments, carrying none of
			// the fields of the real struct.
			case STRUCT:
				TStruct struct = new TStruct();
				result = new StructSchema(struct);
				break;
			default :
				break;
		}

		return (Schema) result;

	}

	public static String resourceToString(Resource resource) {
		return resourceToJSONObject(resource).toString();
	}

	/**
	 * Makes one Param per array element, in order. Each element must be a JSON object. A missing
	 * name or type key leaves that Param field unset instead of failing.
	 */
	private static List<Param> toParams(JSONArray array) {

		List<Param> params = new ArrayList<Param>();
		try {
			for (int i = 0; i < array.length(); i++) {
				Param p = new Param();
				JSONObject jp = (JSONObject) array.get(i);
				if (jp.has(paramName)) {
					String name = jp.getString(paramName);
					p.setName(name);
				}
				if (jp.has(paramType)) {
					String type = jp.getString(paramType);
					p.setType(type);
				}
				params.add(p);

			}

			return params;

		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}

	}

	/**
	 * With org.json, putting a null value removes the key, so a Param with a null name or type is
	 * written without that key; toParams reads it back as unset.
	 */
	private static JSONArray paramsToJSONObject(List<Param> params) {
		JSONArray array = new JSONArray();
		try {
			for (Param param : params) {
				JSONObject p = new JSONObject();
				p.put(paramName, param.getName());
				p.put(paramType, param.getType());
				array.put(p);
			}
			return array;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 
	 * 将Resource转换成JSONObject
	 */
	private static JSONObject resourceToJSONObject(Resource resource) {
		// Domain, resourceType, httpMethod and httpTarget are put as objects and read back with
		// valueOf, so their text in the JSON must be the enum constant name. A resource whose type
		// is HSF must be an HsfResource, and one of type HTTP an HttpResource, or the cast throws.
		try {
			// 将resource转换成JSONObject
			JSONObject json = new JSONObject();
			ResourceType rt = resource.getResourceType();
			switch (rt) {
				case HSF:
					HsfResource hsf = (HsfResource) resource;
					json.put(interfaceName, hsf.getInterfaceName());
					json.put(methodName, hsf.getMethodName());
					json.put(isSecure, hsf.isSecure());
					json.put(isByte, hsf.isByte());
					break;
				case HTTP:
					HttpResource http = (HttpResource) resource;
					json.put(httpMethod, http.getHttpMethod());
					json.put(httpTarget, http.getHttpTarget());
					json.put(isByte, http.isByte());
					json.put(url, http.getUrl());
					break;
				default :
					throw new IllegalStateException("can't convert resourceType");
			}
			// The shared fields are written after the type-specific ones; the resulting key order
			// does not matter to the reader.
			json.put(domain, resource.getDomain());
			json.put(resourceId, resource.getResourceId());
			json.put(resourceName, resource.getResourceName());
			json.put(resourceType, resource.getResourceType());
			json.put(version, resource.getVersion());
			json.put(created, resource.getCreated());
			// ip and port are always written, but a null ip leaves its key out.
			json.put(ip, resource.getIp());
			json.put(port, resource.getPort());

			if (resource.getParams() != null) {
				json.put(params, paramsToJSONObject(resource.getParams()));
			}
			// timeout, retry, rps and tps are always written because the reader requires all four.
			json.put(timeout, resource.getTimeout());
			json.put(retry, resource.getRetry());
			json.put(rps, resource.getRps());
			
			json.put(tps, resource.getTps());

			return json;
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}

	}

	/**
	 * Keeps the list's order in the array.
	 */
	public static String resourcesToString(List<Resource> resources) {
		JSONArray array = new JSONArray();
		
		for (Resource s: resources) {
			JSONObject json = resourceToJSONObject(s);
			array.put(json);
		}
		return array.toString();
	}

	/**
	 * The array follows the map's iteration order, so for the concurrent map in
	 * ResourceInfoManager the order in the file is unspecified.
	 */
	public static String resourcesToString(Map<Integer, Resource> resources) {

		JSONArray array = new JSONArray();
		for (Map.Entry<Integer, Resource> entry : resources.entrySet()) {
			array.put(resourceToJSONObject(entry.getValue()));
		}
		return array.toString();
	}

}
