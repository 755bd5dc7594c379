package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.upgrade.UpgradeVersion;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Version 40 task. It escapes double quotes in stored multi-line text values.
 */
@Component
public class CoreUpgrade006 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(40);

	private ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttDao;
	private UserProfileAttributeDao<UserProfileAttribute> userProfileAttDao;

	private Logger logger = LoggerFactory.getLogger(CoreUpgrade006.class);

	@Inject
	public CoreUpgrade006(
			ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttDao,
			UserProfileAttributeDao<UserProfileAttribute> userProfileAttDao) {
		this.profileAttDao = profileAttDao;
		this.userProfileAttDao = userProfileAttDao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// get all profile attribute of multiline type
		List<Integer> types = new ArrayList<Integer>();
		types.add(ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value());
		List<ProfileAttribute> attributes = profileAttDao.findByTypes(companyId, types);

		for (ProfileAttribute att : attributes) {
			// find all user attributes for multi line type
			// update user profile attribute value with escape character
			updateAllProfileAttributeValues(companyId, att);
		}
		logger.error("Upgrade VERSION_40 is executed");
	}

	/**
	 * Pages through values in chunks of 1000 until a page comes back empty.
	 */
	private void updateAllProfileAttributeValues(Long companyId, ProfileAttribute att) {
		boolean attributeExists = true;
		int pageNumber = 0;

		while (attributeExists) {
			// get paged attributes
			final Page<UserProfileAttribute> pageUserProfileAttributes = userProfileAttDao.findAllByProfileAttributeId(
					companyId, att.getId(), PageRequest.of(pageNumber, 1000), new UserProfileAttributeConverterConfig());
			// When results exist, getTotalPages stays positive even after the last page is passed.
			// This loop therefore ends when a page comes back with no content.
			if (pageUserProfileAttributes.hasContent()) {
				// update each one of them for corrupt value
				final List<UserProfileAttribute> userAtts = pageUserProfileAttributes.getContent();
				for (UserProfileAttribute userAtt : userAtts) {
					if (userAtt.getStringValue() != null && !userAtt.getStringValue().isEmpty()) {
						// Each double quote becomes a backslash and a quote, for example a"b
						// becomes a\"b. The replace is not idempotent, so running it twice doubles
						// the escaping.
						userAtt.setStringValue(userAtt.getStringValue().replace("\"", "\\\""));
					}
					// Every row is updated, including rows with a null or empty value that were
					// not changed.
					userProfileAttDao.update(companyId, userAtt);
				}
			} else {
				// no more attributes
				attributeExists = false;
			}
			pageNumber++;
		}
	}
}
