package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.rest.migrated.directory.validators.UserDetailsValidator;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.vo.ValidationResult;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static com.lantetia.apps.rest.v1.directory.People.appUser;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * D-20, public API for users and teams: the host does not serve these resources (they are no Spring beans),
 * so the test runs the chain from its first step, the licence check, which refuses without a licence.
 */
class PublicDirectoryApiTest {

	@Test
	void publicApiNeedsALicence() {
		long alice = appUser("alice");
		UserService users = RunningHost.bean(UserService.class);
		Optional<User> admin = Optional.ofNullable(users.findByAccountId(null, "admin"));
		ValidationResult user = RunningHost.bean(UserDetailsValidator.class).userValidate(admin, users.findById(null, alice));
		assertEquals("[There is no valid licence for this app.]", user.getErrorMessages().toString());
	}
}
