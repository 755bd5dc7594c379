/*
 * Drives profile attribute sections and attributes under BASE as admin. A section is created and
 * an attribute added to it. The attribute is then found in the form metadata and the attribute
 * picker, and renamed. Finally the attribute is deleted and then its section, with
 * list-with-form-meta-data checked after each change.
 */
package com.lantetia.apps.rest.v1.directory;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory job D-17: profile attribute sections and attributes. */
class ProfileAttributeResourceTest {
	private static final String BASE = "/directory/user/profile/attribute-sections";

	@Test
	void manageSectionsAndAttributes() {
		RunningHost.get();
		String section = unique("Section");
		RunningHost.Reply created = call("admin", "POST", BASE, "{\"name\":\"" + section + "\",\"description\":\"d\"}");
		assertEquals(200, created.status, created.body);
		long sectionId = created.json().path("id").asLong();
		String attribute = unique("Shoe");
		// The section id goes both in the path and in the body, where sectionChoose is set to the
		// same id.
		RunningHost.Reply attr = call("admin", "POST", BASE + "/" + sectionId + "/attributes", "{\"name\":\"" + attribute
				+ "\",\"type\":1,\"sectionId\":" + sectionId + ",\"sectionChoose\":" + sectionId + ",\"visibleTo\":8,\"editableTo\":0,\"active\":true}");
		assertEquals(200, attr.status, attr.body);
		long attrId = attr.json().path("id").asLong();
		// The sequence number the server assigned is kept so that the rename can send it back
		// unchanged.
		int sequence = attr.json().path("sequenceNumber").asInt();
		assertTrue(call("admin", "GET", BASE + "/list-with-form-meta-data", null).body.contains(attribute));
		assertTrue(call("admin", "GET", BASE + "/attributes/picker?query=" + attribute, null).body.contains(attribute));
		// Moves the section's sequence with the flag true; only the 200 status is checked, not the
		// resulting order.
		assertEquals(200, call("admin", "PUT", BASE + "/" + sectionId + "/sectionSequence/true", null).status);
		assertEquals(200, call("admin", "GET", BASE + "/datePickerAttributes", null).status);
		RunningHost.Reply renamed = call("admin", "PUT", BASE + "/" + sectionId + "/attributes/" + attrId, "{\"id\":" + attrId + ",\"name\":\""
				+ attribute + "x\",\"type\":1,\"sectionId\":" + sectionId + ",\"sectionChoose\":" + sectionId + ",\"visibleTo\":8,\"editableTo\":0,\"active\":true,\"sequenceNumber\":" + sequence + "}");
		assertEquals(200, renamed.status, renamed.body);
		assertTrue(call("admin", "GET", BASE + "/list-with-form-meta-data", null).body.contains(attribute + "x"));
		assertEquals(200, call("admin", "DELETE", BASE + "/attributes/" + attrId, null).status);
		// Checking for the original name also covers the renamed attribute, since name plus x
		// contains it.
		assertFalse(call("admin", "GET", BASE + "/list-with-form-meta-data", null).body.contains(attribute));
		assertEquals(200, call("admin", "DELETE", BASE + "/" + sectionId, null).status);
		// The section is deleted only after its attribute, and then its name must be gone from the
		// metadata too.
		assertFalse(call("admin", "GET", BASE + "/list-with-form-meta-data", null).body.contains(section));
	}
}
