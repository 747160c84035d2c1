/*
 * Checks that the generated Application classes declare the expected Java package option, and that
 * every ApplicationType value survives writing an ApplicationInfo to bytes and parsing it back.
 */
package com.ua.obvalin.tv_client.proto;

import static org.junit.Assert.assertEquals;

import com.ua.obvalin.tv_client.proto.Application.ApplicationInfo;
import com.ua.obvalin.tv_client.proto.Application.ApplicationInfo.ApplicationType;

import org.junit.Test;

public class ApplicationTest
{
	@Test
	public void everyApplicationTypeIsWrittenAndReadBack() throws Exception
	{
		assertEquals("com.ua.obvalin.tv_client.proto", Application.getDescriptor().getOptions().getJavaPackage());
		for (ApplicationType type : ApplicationType.values())
		{
			// Only the type is set, so the check covers that one field alone.
			byte[] bytes = ApplicationInfo.newBuilder().setType(type).build().toByteArray();
			assertEquals(type, ApplicationInfo.parseFrom(bytes).getType());
		}
	}
}
