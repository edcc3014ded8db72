/*
 * Keeps one process-wide registry of resources, loaded from a JSON file into a concurrent map
 * keyed by resourceId. fromByteAndSet decodes one resource, stores it and rewrites the whole file
 * under a lock. The lookups read the map without that lock. getInstance needs an existing file.
 * The instance built on the first call keeps that file for good.
 */
package com.alibaba.cchannel.registry.util;

import com.alibaba.cchannel.registry.metainfo.Domain;
import com.alibaba.cchannel.registry.metainfo.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ResourceInfoManager {


	/**
	 * Serializes put-then-rewrite, so two callers cannot write the file at the same time.
	 */
	private final Lock lock = new ReentrantLock();

	private final Map<Integer, Resource> resources;

	private final File file;

	private static volatile ResourceInfoManager instance;

	/**
	 * Reads the file into one string. An empty or whitespace-only file gives an empty map. An
	 * IOException becomes an IllegalStateException, so no half-built instance escapes.
	 */
	private ResourceInfoManager(File file) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String text = readFile(reader);
			if (text != null && text.trim().length() > 0) {
				resources = new ConcurrentHashMap<Integer, Resource>(ResourceUtil.stringToResources(text));
			} else {
				resources = new ConcurrentHashMap<Integer, Resource>();
			}
			this.file = file;

		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A resource whose id is already present replaces the old entry. The file is then opened
	 * without append, so it is truncated and rewritten with every resource in the map, not just
	 * the new one.
	 */
	public Resource fromByteAndSet(byte[] bytes) {

		Resource resource = ResourceUtil.toResource(bytes);
		lock.lock();
		FileOutputStream out = null;
		try {
			resources.put(resource.getResourceId(), resource);
			out = new FileOutputStream(file, false);
			out.write(ResourceUtil.resourcesToString(resources).getBytes(
					Charset.forName("utf-8")));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("file not found : ", e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			lock.unlock();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return resource;
	}

	/**
	 * 创建单例
	 */
	public static ResourceInfoManager getInstance(File file) {
		// This check runs on every call, even after the instance exists, so a later call with a
		// missing file throws.
		if (file == null || !file.exists()) {
			throw new IllegalArgumentException("file not exist ");
		}
		// Double-checked locking on the volatile field builds the instance once. A later call with
		// a different file still returns the instance bound to the first file.
		if (instance == null) {
			synchronized (ResourceInfoManager.class) {
				if (instance == null) {
					instance = new ResourceInfoManager(file);
				}
			}
		}
		return instance;

	}

	/**
	 * 精确查找resource
	 */
	public Resource findResource(Domain domain, String resourceName,
			String version) {
		// A linear scan that returns the first match in the map's iteration order, which is
		// unspecified. Unlike the id lookup, a miss throws instead of returning null.
		for (Map.Entry<Integer, Resource> entry : resources.entrySet()) {
			Resource resource = entry.getValue();
			if (resource.getDomain().equals(domain)
					&& resource.getResourceName().equals(resourceName)
					&& resource.getVersion().equals(version)) {
				return resource;
			}
		}
		throw new IllegalStateException(
				"can't find any resource with domain : " + domain
						+ " resourceName : " + resourceName + ", version : "
						+ version);

	}

	/**
	 * 根据domain 和 resourceName 查找resource
	 */
	public List<Resource> findResource(Domain domain, String resourceName) {
		// Returns an empty list when nothing matches the domain and name, whatever the version.
		List<Resource> result = new ArrayList<Resource>();
		for (Map.Entry<Integer, Resource> entry : resources.entrySet()) {
			Resource resource = entry.getValue();
			if (resource.getDomain().equals(domain)
					&& resource.getResourceName().equals(resourceName)) {
				result.add(resource);
			}
		}
		return result;
	}

	public Resource findResource(Integer resourceId) {
		// Returns null when no resource has this id.
		return resources.get(resourceId);
	}

	/**
	 * Appends lines without their separators, so the text loses its line breaks; that does not
	 * change the meaning of JSON. The finally block closes the reader whether or not reading
	 * fails.
	 */
	private String readFile(BufferedReader reader) throws IOException {

		StringBuilder builder = new StringBuilder();
		String read;
		try {

			while ((read = reader.readLine()) != null) {
				builder.append(read);
			}

		} catch (Exception e) {

			throw new IllegalStateException(e);
		} finally {
			reader.close();
		}

		return builder.toString();

	}

}
