/*
 * Holds one RPC call's target, headers and parameters, and serializes them into the binary payload
 * that the transports send. The target is either a resource meta id or a resource string, which is
 * either a URL or a domain;resource;version triple. Parameters come from at most one of three
 * sources (a key/value map, a JSON string or custom bytes); the setters throw when a second source
 * is set. toBytes writes a target-type byte, the target, a parameter-kind byte, the encoded
 * headers and then the parameters, optionally encrypts the result, and stores it in payload.
 * DefaultRPCServiceClient fills in the sid through the protected setSid before sending.
 */
package com.alibaba.cchannel.rpc;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.registry.metainfo.ResourceDomain;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.MapCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ServiceRequest {

    public final static String UTF_8 = "UTF-8";
    /**
     * Used in serialization only for the domain;resource;version form, which applies when no
     * resourceMeta is set and resource isn't a URL.
     */
    private String             domain    = ResourceDomain.DEFAULT.getName();
    private String             resource;
    private String             version   = "1.0.0";
    private String             sid;
    private Map<String, Object> headers  = new HashMap<String, Object>();
    /**
     * Created on the first addParameters call, so null means no map parameters. It stays null if
     * custom bytes or a JSON string are set first.
     */
    private Map<String, Object> parameters;
    /**
     * When set, toBytes identifies the target by its numeric id and ignores resource, domain and
     * version.
     */
    private Resource           resourceMeta;
    private byte[]             customParameter;
    private String             jsonParameter;
    /**
     * The default is read from CloudChannelConstants when the request is constructed.
     */
    private int                timeout   = CloudChannelConstants.get_DATA_RESPONSE_TIMEOUT();
    private String             region;
    private String             seedKey;
    /** The bytes that the last toBytes call made. */
    public byte[]              payload;

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getResource() {
        return this.resource;
    }

    public String getVersion() {
        return this.version;
    }

    public ServiceRequest setDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public ServiceRequest setResource(final String resource) {
        this.resource = resource;
        return this;
    }

    public ServiceRequest setVersion(final String version) {
        this.version = version;
        return this;
    }

    /**
     * A full URL that takes the place of the default gateway.
     */
    public String getRegion() {
        return this.region;
    }

    public ServiceRequest setRegion(final String region) {
        this.region = region;
        return this;
    }

    public String getSeedKey() {
        return this.seedKey;
    }

    protected final void setSeedKey(final String seedKey) {
        this.seedKey = seedKey;
    }

    protected final ServiceRequest setSid(final String sid) {
        this.sid = sid;
        return this;
    }

    public ServiceRequest addIntHeader(final String key, final int value) {
        // Header values keep their Java type in the map, and MapCodec encodes them in toBytes. A
        // repeated key overwrites the earlier value.
        this.headers.put(key, value);
        return this;

    }

    public ServiceRequest addStringHeader(final String key, final String value) {
        this.headers.put(key, value);
        return this;
    }

    public ServiceRequest addBooleanHeader(final String key, final boolean value) {
        this.headers.put(key, value);
        return this;
    }

    /**
     * All the boxed overloads funnel into addParameter. A null value is stored, but the URL-form
     * encoding in toBytes skips it.
     */
    public ServiceRequest addParameters(final String key, final String value) {
        return addParameter(key, value);
    }

    public ServiceRequest addParameters(final String key, final Integer value) {
        return addParameter(key, value);
    }

    public ServiceRequest addParameters(final String key, final Boolean value) {
        return addParameter(key, value);
    }

    public ServiceRequest addParameters(final String key, final Long value) {
        return addParameter(key, value);
    }

    public ServiceRequest addParameters(final String key, final Float value) {
        return addParameter(key, value);
    }

    public ServiceRequest addParameters(final String key, final Double value) {
        return addParameter(key, value);
    }

    private ServiceRequest addParameter(final String key, final Object value) {
        // Map parameters can't follow custom bytes or a JSON string, which leaves toBytes a single
        // parameter source to encode.
        if (this.customParameter != null || this.jsonParameter != null) {
            throw new IllegalArgumentException("method can't perform after 'setCustomParameter() or setJsonParamter'.");
        }
        if (this.parameters == null) {
            this.parameters = new HashMap<String, Object>();
        }
        this.parameters.put(key, value);
        return this;
    }

    public ServiceRequest setCustomParameter(final byte[] parameter) {
        // A null array is rejected because a null customParameter is how toBytes tells that no
        // custom source is set.
        if (parameter == null) {
            throw new IllegalArgumentException("parameter is null!");
        }
        if (this.parameters != null || this.jsonParameter != null) {
            throw new IllegalArgumentException(
                "method can't perform after 'setCustomParameters() or setJsonParamter'.");
        }
        this.customParameter = parameter;
        return this;
    }

    public String getSid() {
        return this.sid;
    }

    public byte[] toBytes(final boolean encrypt) throws Exception {
        final PacketBuffer pb = PacketBuffer.allocate(1024);
        // 1 = URL resource, 2 = domain;resource;version, 0 = resource meta id
        int resourceType = 0;
        if (this.resourceMeta == null) {
            resourceType = isUrl(this.resource) ? 1 : 2;
            pb.writeByte((byte) resourceType); // isMetaInfo = false
            pb.writeBytes(ByteCodec
                .encodeString(isUrl(this.resource) ? this.resource : String.format("%s;%s;%s", this.domain,
                    this.resource, this.version)));
        } else {
            pb.writeByte((byte) 0); // isMetaInfo = true
            pb.writeBytes(ByteCodec.encodeVarint(this.resourceMeta.getResourceId()));
        }

        // The parameter-kind byte is 2 for raw custom bytes and 0 for any other body, including no
        // body at all.
        pb.writeByte((byte) (this.customParameter != null ? 2 : 0));
        // 写入header
        pb.writeBytes(MapCodec.encodeMap(this.headers));
        if (this.customParameter != null) {
            // 写入参数
            pb.writeBytes(this.customParameter);
        } else {
            // In the meta-id form, the body is the JSON string or else the map as a JSON object.
            // With neither set, nothing follows the headers.
            if (this.resourceMeta != null) {
                if (this.jsonParameter != null) {
                    pb.writeBytes(this.jsonParameter.getBytes(UTF_8));
                } else if (this.parameters != null) {
                    pb.writeBytes(new JSONObject(this.parameters).toString().getBytes(UTF_8));
                }
            } else {
                // 写入params
                if (resourceType != 1) {
                    // A non-URL string target sends the map as a JSON object, for example
                    // {"id":7}.
                    if (this.parameters != null && !this.parameters.isEmpty()) {
                        final JSONObject json = new JSONObject(this.parameters);
                        pb.writeBytes(json.toString().getBytes(UTF_8));
                    } else if (this.jsonParameter != null) {
                        pb.writeBytes(this.jsonParameter.getBytes(UTF_8));
                    }
                } else {
                    // A URL target sends a form-encoded string instead. Each non-null entry
                    // becomes encoded key=value&, so {a=1, b="x y"} yields a=1&b=x+y& in the map's
                    // iteration order, with the trailing & kept.
                    final StringBuilder sb = new StringBuilder();
                    if (this.parameters != null && !this.parameters.isEmpty()) {
                        for (final Map.Entry<String, Object> entry : this.parameters.entrySet()) {
                            final String key = entry.getKey();
                            final Object value = entry.getValue();
                            if (value != null) {
                                sb.append(URLEncoder.encode(key, UTF_8)).append("=")
                                    .append(URLEncoder.encode(value.toString(), UTF_8)).append("&");
                            }
                        }
                    } else if (this.jsonParameter != null) {
                        // A JSON string is parsed and flattened the same way, and each value is
                        // written by its toString.
                        final JSONObject json = new JSONObject(this.jsonParameter);
                        final Iterator<String> keyIter = json.keys();
                        while (keyIter.hasNext()) {
                            final String key = keyIter.next();
                            final Object value = json.get(key);
                            if (value != null) {
                                sb.append(URLEncoder.encode(key, UTF_8)).append("=")
                                    .append(URLEncoder.encode(value.toString(), UTF_8)).append("&");
                            }
                        }

                    }
                    // With no parameters the string is empty, so no body bytes are written.
                    pb.writeBytes(sb.toString().getBytes(UTF_8));
                }
            }
        }
        byte[] resultBytes = pb.toByteArray();
        // Encryption covers the whole buffer, target and headers included, using the box held by
        // SecurityBoxHolder.
        if (encrypt) {
            resultBytes = SecurityBoxHolder.getSecurityBox().encryptPayload(resultBytes);
        }
        this.payload = resultBytes;
        return resultBytes;
    }

    private static boolean isUrl(final String resource) {
        if (resource.startsWith("http://") || resource.startsWith("https://")) {
            return true;
        }

        return false;
    }

    public String getJsonParamter() {
        return this.jsonParameter;
    }

    public ServiceRequest setJsonParamter(final String jsonParamter) {
        // Rejected after map or custom parameters. A null argument is accepted and leaves no JSON
        // source.
        if (this.parameters != null || this.customParameter != null) {
            throw new IllegalArgumentException("method can't perform after setCustomParameters() or addParameters()");
        }
        this.jsonParameter = jsonParamter;
        return this;
    }

    @Override
    public String toString() {
        // The sid, seed key and custom bytes are left out of this text, which
        // DefaultRPCServiceClient logs when it forces a new sid.
        return new StringBuilder().append("[domain:").append(this.domain).append(",resource:").append(this.resource)
            .append(",version:").append(this.version).append(",headers:").append(this.headers).append(",parameters:")
            .append(this.parameters).append(",jsonParamter:").append(this.jsonParameter).append(",timeout:")
            .append(this.timeout).append(",resourceMeta:").append(this.resourceMeta).append("]").toString();
    }

    public Resource getResourceMeta() {
        return this.resourceMeta;
    }

    public void setResourceMeta(final Resource resourceMeta) {
        // A non-null value switches toBytes to the numeric-id target form; null returns it to the
        // resource-string form.
        this.resourceMeta = resourceMeta;
    }

}
