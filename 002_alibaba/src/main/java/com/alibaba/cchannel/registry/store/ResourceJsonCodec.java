/*
 * Converts resources between JSON text and Resource objects for the file-based registry. Reading
 * goes from a string or UTF-8 bytes into resourceFromJson, which picks HsfResource or HttpResource
 * from the resourceType field, fills the type-specific fields, then the shared ones. Writing goes
 * through resourceToJson, which uses the same keys. A collection is stored as a JSON array of
 * resource objects, and the resourceId inside each object becomes the map key when read back. JSON
 * parsing errors are rethrown as IllegalStateException.
 */
package com.alibaba.cchannel.registry.store;

import com.alibaba.cchannel.registry.enums.Type;
import com.alibaba.cchannel.registry.metainfo.HsfResource;
import com.alibaba.cchannel.registry.metainfo.HttpMethod;
import com.alibaba.cchannel.registry.metainfo.HttpResource;
import com.alibaba.cchannel.registry.metainfo.HttpTarget;
import com.alibaba.cchannel.registry.metainfo.Param;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.registry.metainfo.ResourceDomain;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thrfit.org.apache.thrift.protocol.TStruct;

public abstract class ResourceJsonCodec {

	private static final Charset UTF8 = Charset.forName("utf-8");
	
	/**
	 * 将bytes转换成为Resource信息
	 * 
	 * @param bytes
	 *            字节码
	 * @return Resource信息
	 */
	public static Resource resourceFromBytes(byte[] bytes) {
		// Bytes are decoded as UTF-8, the same charset the registry uses when it writes the file.
		String s = new String(bytes, UTF8);
		return parseResource(s);
	}

	/**
	 * Expects a top-level array of objects; when two objects share a resourceId, the later one
	 * replaces the earlier, so ids 7, 3, 7 give a two-entry map.
	 */
	public static Map<Integer, Resource> parseResources(String s) {
		Map<Integer, Resource> ret = new HashMap<Integer, Resource>();
		try {
			JSONArray jsonArray = new JSONArray(s);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				Resource resource = resourceFromJson(jsonObject);
				ret.put(resource.getResourceId(), resource);
			}
			return ret;
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}
	}

	private static Resource parseResource(String s) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(s);
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}
		return resourceFromJson(jsonObject);
	}

	private static Resource resourceFromJson(JSONObject jsonObject) {
		try {
			// The resourceType value must be an exact enum constant name such as HSF or HTTP;
			// otherwise ResourceType.valueOf throws IllegalArgumentException, which is not wrapped
			// here.
			ResourceType resourceType = ResourceType.valueOf(jsonObject.getString("resourceType"));
			Resource resource;
			switch (resourceType) {
			case HSF:
				HsfResource hsfResource = new HsfResource();
				hsfResource.setInterfaceName(jsonObject.getString("interfaceName"));
				hsfResource.setMethodName(jsonObject.getString("methodName"));
				hsfResource.setResourceType(resourceType);
				// isByte is optional for HSF and keeps the object's default when absent, while
				// isSecure is required and a missing key fails the whole parse.
				if (jsonObject.has("isByte")) {
					hsfResource.setByte(jsonObject.getBoolean("isByte"));
				}
				hsfResource.setSecure(jsonObject.getBoolean("isSecure"));
				resource = hsfResource;
				break;
			case HTTP:
				HttpResource httpResource = new HttpResource();
				httpResource.setHttpMethod(HttpMethod.valueOf(jsonObject.getString("httpMethod")));
				// Without httpTarget the HttpResource default stays; httpMethod, isByte and url
				// are required.
				if (jsonObject.has("httpTarget")) {
					httpResource.setHttpTarget(HttpTarget.valueOf(jsonObject.getString("httpTarget")));
				}
				httpResource.setByte(jsonObject.getBoolean("isByte"));
				httpResource.setUrl(jsonObject.getString("url"));
				resource = httpResource;
				break;
			default:
				throw new IllegalStateException("convert resource error");
			}

			// An object without a domain yields null instead of a resource, after the
			// type-specific fields were already read.
			if (!jsonObject.has("domain")) {
				return null;
			}
			resource.setDomain(ResourceDomain.valueOf(jsonObject.getString("domain")));
			resource.setResourceId(jsonObject.getInt("resourceId"));
			resource.setResourceName(jsonObject.getString("resourceName"));
			resource.setVersion(jsonObject.getString("version"));
			// ip and port are optional; created and the fields after the return type are required,
			// and each missing one ends in a JSONException wrapped below.
			if (jsonObject.has("ip")) {
				resource.setIp(jsonObject.getString("ip"));
			}
			if (jsonObject.has("port")) {
				resource.setPort(jsonObject.getInt("port"));
			}
			resource.setCreated((long) jsonObject.getLong("created"));
			if (jsonObject.has("params")) {
				List<Param> params = paramsFromJson(jsonObject.getJSONArray("params"));
				resource.setParams(params);
			}

			// Maps the returnType name to a schema: primitive names to their PrimitiveSchema,
			// LIST, SET and MAP to containers of strings (so "MAP" gives a string-to-string
			// MapSchema), and STRUCT to a StructSchema over an empty TStruct; any other Type name
			// leaves the return type unset.
			if (jsonObject.has("returnType")) {
				Type type = Type.valueOf(jsonObject.getString("returnType"));
				Schema schema = null;
				switch (type) {
				case STRING:
					schema = PrimitiveSchema.STRING;
					break;
				case BOOL:
					schema = PrimitiveSchema.BOOL;
					break;
				case BYTE:
					schema = PrimitiveSchema.BYTE;
					break;
				case CHAR:
					schema = PrimitiveSchema.CHAR;
					break;
				case SHORT:
					schema = PrimitiveSchema.I16;
					break;
				case LONG:
					schema = PrimitiveSchema.I64;
					break;
				case DOUBLE:
					schema = PrimitiveSchema.DOUBLE;
					break;

				// 构造默认List，Set，Map返回类型
				case LIST:
					schema = new ListSchema(PrimitiveSchema.STRING);
					break;
				case SET:
					schema = new SetSchema(PrimitiveSchema.STRING);
					break;
				case MAP:
					schema = new MapSchema(PrimitiveSchema.STRING, PrimitiveSchema.STRING);
					break;

				case STRUCT:
					TStruct thriftType = new TStruct();
					schema = new StructSchema(thriftType);
					break;

				default:
				}
				if (schema != null)
					resource.setReturnType(schema);
			}
			if (jsonObject.has("paramSchemas")) {

			}
			// The type is set again here so both branches end with it stored, including the HTTP
			// branch whose constructor already set it.
			resource.setResourceType(resourceType);
			resource.setRetry(jsonObject.getInt("retry"));
			resource.setRps(jsonObject.getInt("rps"));
			resource.setTimeout(jsonObject.getLong("timeout"));
			resource.setTps(jsonObject.getInt("tps"));
			return resource;
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}
	}

	/**
	 * Each array element must be an object; name and type are copied only when present, and a
	 * Param is added even if it has neither.
	 */
	private static List<Param> paramsFromJson(JSONArray jsonArray) {
		List<Param> params = new ArrayList<Param>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				Param param = new Param();
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				if (jsonObject.has("name")) {
					param.setName(jsonObject.getString("name"));
				}
				if (jsonObject.has("type")) {
					param.setType(jsonObject.getString("type"));
				}
				params.add(param);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	/**
	 * Writes one object per Param with keys name and type, the same keys paramsFromJson reads.
	 */
	private static JSONArray paramsToJson(List<Param> params) {
		JSONArray jsonArray = new JSONArray();
		try {
			for (Param param : params) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", param.getName());
				jsonObject.put("type", param.getType());
				jsonArray.put(jsonObject);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return jsonArray;
	}

	private static JSONObject resourceToJson(Resource resource) {
		try {
			JSONObject jsonObject = new JSONObject();
			ResourceType resourceType = resource.getResourceType();
			// Casts by the declared resource type, so the object's class must agree with
			// getResourceType().
			switch (resourceType) {
			case HSF:
				HsfResource hsfResource = (HsfResource) resource;
				jsonObject.put("interfaceName", hsfResource.getInterfaceName());
				jsonObject.put("methodName", hsfResource.getMethodName());
				jsonObject.put("isSecure", hsfResource.isSecure());
				jsonObject.put("isByte", hsfResource.isByte());
				break;
			case HTTP:
				HttpResource httpResource = (HttpResource) resource;
				jsonObject.put("httpMethod", httpResource.getHttpMethod());
				jsonObject.put("httpTarget", httpResource.getHttpTarget());
				jsonObject.put("isByte", httpResource.isByte());
				jsonObject.put("url", httpResource.getUrl());
				break;
			default:
				throw new IllegalStateException("can't convert resourceType");
			}
			// Together with the type branch above, this writes every key that resourceFromJson
			// requires, so a saved resource has all the keys it needs to be read back.
			jsonObject.put("domain", resource.getDomain());
			jsonObject.put("resourceId", resource.getResourceId());
			jsonObject.put("resourceName", resource.getResourceName());
			jsonObject.put("resourceType", resource.getResourceType());
			jsonObject.put("version", resource.getVersion());
			jsonObject.put("created", resource.getCreated());
			jsonObject.put("ip", resource.getIp());
			jsonObject.put("port", resource.getPort());

			// params is written only when the list is non-null, matching the optional read of
			// params.
			if (resource.getParams() != null) {
				JSONArray paramsJson = paramsToJson(resource.getParams());
				jsonObject.put("params", paramsJson);
			}
			jsonObject.put("timeout", resource.getTimeout());
			jsonObject.put("retry", resource.getRetry());
			jsonObject.put("rps", resource.getRps());
			jsonObject.put("tps", resource.getTps());
			return jsonObject;
		} catch (JSONException e) {
			throw new IllegalStateException("parse json error : ", e);
		}
	}

	/**
	 * Serializes each map value in the map's iteration order; keys are not written separately
	 * because each resource carries its own resourceId.
	 */
	public static String toJson(Map<Integer, Resource> resources) {
		JSONArray jsonArray = new JSONArray();
		Iterator<Entry<Integer, Resource>> iterator = resources.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, Resource> next = iterator.next();
			jsonArray.put(resourceToJson(next.getValue()));
		}
		return jsonArray.toString();
	}

}
