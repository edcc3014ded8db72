/*
 * Keeps an in-memory map of resources keyed by resource id, loaded once from a JSON file when the
 * single shared instance is created. register decodes a resource, stores it under the lock and
 * rewrites the whole file from the full map, so after a successful write the file mirrors memory.
 * findResource searches the same map by domain, name and version. ResourceJsonCodec does all
 * conversion between JSON text and Resource objects.
 */
package com.alibaba.cchannel.registry.store;

import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.registry.metainfo.ResourceDomain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class FileResourceRegistry {

	private final Map<Integer, Resource> resources;
	
	private final File file;

	private final Lock lock = new ReentrantLock();
	
	private static volatile FileResourceRegistry instance;

	private FileResourceRegistry(File file){
		String s;
		try{
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Lines are joined without separators; a blank or whitespace-only file starts an empty
			// registry instead of reaching the JSON parser.
			if((s = readAll(bufferedReader))==null || s.trim().length()<=0)
				resources = new HashMap<Integer, Resource>();
			else resources = ResourceJsonCodec.parseResources(s);
			this.file = file;
		}catch(IOException e){
			throw new IllegalStateException(e);
		}
	}

	public final Resource register(byte[] bytes) {
		Resource resource = ResourceJsonCodec.resourceFromBytes(bytes);
		FileOutputStream out = null;
		this.lock.lock();
		try {
			// A resource with the same id is replaced, and the file is truncated (append false)
			// and rewritten with every entry, not just the new one.
			this.resources.put(resource.getResourceId(), resource);
			out = new FileOutputStream(this.file, false);
			out.write(ResourceJsonCodec.toJson(resources).getBytes(Charset.forName("utf-8")));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("file not found : ", e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			this.lock.unlock();
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
		return resource;
	}

	public static FileResourceRegistry getInstance(File file) {
		if (file == null || !file.exists())
			throw new IllegalArgumentException("file not exist ");
		// Double-checked locking on the volatile field keeps the constructor to one run even when
		// threads race; the file must exist on every call.
		if (instance == null) {
			synchronized (FileResourceRegistry.class) {
				if (instance == null) {
					instance = new FileResourceRegistry(file);
				}
			}
		}
		return instance;
	}

	public final Resource findResource(ResourceDomain domain, String resourceName, String version) {
		Iterator<Entry<Integer, Resource>> iterator = this.resources.entrySet().iterator();
		while (iterator.hasNext()) {
			Resource resource;
			Entry<Integer, Resource> entry = iterator.next();
			// Linear scan that returns the first match; domains compare by name, so a domain built
			// with valueOf matches the stored one.
			if ((resource = entry.getValue()).getDomain().equals(domain)
					&& resource.getResourceName().equals(resourceName) && resource.getVersion().equals(version)) {
				return resource;
			}
		}
		throw new IllegalStateException("can't find any resource with domain : " + domain + " resourceName : "
				+ resourceName + ", version : " + version);
	}

	private static String readAll(BufferedReader bufferedReader) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			String s = bufferedReader.readLine();
			while (s != null) {
				sb.append(s);
				s = bufferedReader.readLine();
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

	}
	
	
}
