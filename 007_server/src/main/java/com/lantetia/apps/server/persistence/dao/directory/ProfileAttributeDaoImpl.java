/*
 * Reads and writes profile attributes, the sections that group them and the selectable options of
 * an attribute, all through the Active Objects entity manager. Most queries are strings built from
 * upper-cased column names and "?" placeholders, with values bound by position, so each
 * placeholder needs a matching value in the same order. Attributes and sections are removed softly
 * by a DELETED flag and options by DISABLED, and most reads filter those rows out. Most writes
 * stamp audit info through AOUtils with the injected AuthenticationContext before saving. Entities
 * are returned as value objects through TransformUtils or the config-driven converters.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Arrays.asList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeOptionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeEditableToPerm;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeType;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.server.converter.ProfileAttributeConverter;
import com.lantetia.apps.server.converter.ProfileAttributeOptionConverter;
import com.lantetia.apps.server.converter.ProfileAttributeSectionConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.BaseDaoImpl;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeOptionEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeSectionEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Spring component whose only state is the two injected collaborators and two string constants, so
 * calls share nothing beyond the database.
 */
@Component
public class ProfileAttributeDaoImpl extends BaseDaoImpl implements
		ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> {

	/**
	 * Every query, create and get in this class goes through this entity manager; the constructor
	 * rejects null.
	 */
	private final ActiveObjects ao;

	/**
	 * Handed to AOUtils on create and modify to stamp audit fields; unlike ao it is stored without
	 * a null check.
	 */
	private final AuthenticationContext authContext;

	/**
	 * Padded with spaces on both sides so appended fragments never run together.
	 */
	private static final String AND = " AND ";

	/**
	 * Each append adds exactly one positional placeholder, so every use must be matched by one
	 * where-argument in the same order.
	 */
	private static final String EQUAL_ASSIGN = " = ? ";

	@Inject
	public ProfileAttributeDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
		this.ao = checkNotNull(ao);
		this.authContext = authenticationContext;
	}

	@Override
	public List<ProfileAttributeSection> findAllSections(Long companyId,
			ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {

		// Only sections whose DELETED is false are fetched, in database order, before the
		// converter maps them with the caller's config.
		Query q = Query.select()
				.where(new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN)
						.toString(), false);

		ProfileAttributeSectionEntity[] sections = ao.find(ProfileAttributeSectionEntity.class, q);

		return ProfileAttributeSectionConverter
				.sectionEntityCollectionTosectionVoCollection(asList(sections), profileAttributeSectionConverterConfig);
	}

	@Override
	public List<ProfileAttribute> findAllBySection(Long companyId, Long sectionId) {
		// Builds "SECTION_ID = ? AND DELETED = ? ", bound below to sectionId and then false; rows
		// are sorted by SEQUENCE_NUMBER ascending.
		final StringBuilder qStr = new StringBuilder("section_id".toUpperCase())
				.append(EQUAL_ASSIGN).append(AND).append("deleted".toUpperCase())
				.append(EQUAL_ASSIGN);
		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class,
				Query.select().where(qStr.toString(), sectionId, false)
						.order("sequence_number".toUpperCase() + " ASC"));

		return TransformUtils.toProfileAttributeImplCollection(asList(entities));
	}

	@Override
	@Deprecated
	public Optional<ProfileAttribute> findById(Long companyId, Long id) {

		// Same id-and-not-deleted filter as the overload below; only the first row is used if any
		// match.
		final StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(EQUAL_ASSIGN)
				.append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);

		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class,
				Query.select().where(qStr.toString(), id, false));

		ProfileAttribute attribute = null;
		if (entities.length > 0) {
			final ProfileAttributeEntity entity = entities[0];
			// Mmm, need to extract the sub entity too
			attribute = TransformUtils.toProfileAttributeImpl(entity);
			// The section is converted on its own and attached, so the result carries its section;
			// an empty result leaves attribute null and yields Optional.empty().
			attribute.setSection(TransformUtils.toProfileAttributeSectionImpl(entity.getSection()));
		}

		return Optional.ofNullable(attribute);
	}

	@Override
	public Optional<ProfileAttribute> findById(Long companyId, Long id,
			ProfileAttributeConverterConfig profileAttributeConverterConfig) {

		final StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(EQUAL_ASSIGN)
				.append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);

		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class,
				Query.select().where(qStr.toString(), id, false));

		ProfileAttribute attribute = null;
		if (entities.length > 0) {
			final ProfileAttributeEntity entity = entities[0];
			// How much of the entity is converted, such as nested section or options, is decided
			// by the caller's config.
			attribute = ProfileAttributeConverter.attributeEntityToAttributeVo(entity, profileAttributeConverterConfig);
		}

		return Optional.ofNullable(attribute);
	}

	/*
	 * Same as the above method, but do not check if the attribute has been
	 * deleted or not.
	 */
	@Override
	public Optional<ProfileAttribute> findProfileAttribute(Long companyId, Long id) {
		// Filters on ID alone, so a soft-deleted attribute is still returned.
		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class,
				Query.select().where("id".toUpperCase() + " = ?", id));

		ProfileAttribute attribute = null;
		if (entities.length > 0) {
			final ProfileAttributeEntity entity = entities[0];
			// Mmm, need to extract the sub entity too
			attribute = TransformUtils.toProfileAttributeImpl(entity);
			attribute.setSection(TransformUtils.toProfileAttributeSectionImpl(entity.getSection()));
		}

		return Optional.ofNullable(attribute);
	}

	@Override
	@SuppressWarnings("deprecation")
	public ProfileAttribute create(Long companyId, ProfileAttributeVo attribute) {

		// DELETED is always written as false whatever the value object holds; the other columns
		// come straight from the value object.
		final ProfileAttributeEntity entity = ao.create(
				ProfileAttributeEntity.class,
				new DBParam("name".toUpperCase(), attribute.getName()),
				new DBParam("description".toUpperCase(), attribute.getDescription()),
				new DBParam("type".toUpperCase(), attribute.getType()),
				new DBParam("section_id".toUpperCase(), attribute.getSectionId()),
				new DBParam("active".toUpperCase(), attribute.getActive()),
				new DBParam("visible_to".toUpperCase(), attribute.getVisibleTo()),
				new DBParam("editable_to".toUpperCase(), attribute.getEditableTo()),
				new DBParam("sequence_number".toUpperCase(), attribute.getSequenceNumber()),
				new DBParam("deleted".toUpperCase(), false),
				new DBParam("formula".toUpperCase(), attribute.getFormula()),
				new DBParam("mapped_by".toUpperCase(), attribute.getMappedBy()));

		// Audit fields are set after the row exists, from the current user in authContext.
		AOUtils.setAuditInfoOnCreate(entity, this.authContext);

		return TransformUtils.toProfileAttributeImpl(entity);
	}

	@Override
	public ProfileAttribute update(Long companyId, ProfileAttributeVo attribute) {

		// Loads by primary key; when no row matches, every change below is skipped.
		ProfileAttributeEntity entity = ao.get(ProfileAttributeEntity.class, attribute.getId());
		if (entity != null) {
			// A blank or null name keeps the stored one, while description, type and the later
			// fields are copied even when null.
			if (isNotBlank(attribute.getName())) {
				entity.setName(attribute.getName());
			}
			entity.setDescription(attribute.getDescription());

			entity.setType(attribute.getType());

			// The section changes only when sectionId is present, and sectionChoose then wins.
			// Example: sectionId 3 with sectionChoose 5 moves the attribute to section 5,
			// sectionId 3 alone keeps 3, and a null sectionId leaves the section as it was even if
			// sectionChoose is set.
			if (attribute.getSectionId() != null) {
				Long secId = attribute.getSectionId();
				if (attribute.getSectionChoose() != null) {
					secId = attribute.getSectionChoose();
				}
				ProfileAttributeSectionEntity section = ao.get(ProfileAttributeSectionEntity.class, secId);
				entity.setSection(section);
			}

			entity.setActive(attribute.getActive());
			entity.setVisibleTo(attribute.getVisibleTo());
			entity.setEditableTo(attribute.getEditableTo());
			entity.setSequenceNumber(attribute.getSequenceNumber());
			entity.setFormula(attribute.getFormula());
			entity.setMappedBy(attribute.getMappedBy());
			// Audit info is stamped before save so the same write persists it.
			AOUtils.setAuditInfoOnModify(entity, this.authContext);
			entity.save();
		}
		// Converted with a fresh option converter config and the flag true, independent of any
		// config a caller might hold.
		return ProfileAttributeConverter.attributeEntityToAttributeVo(entity,
				new ProfileAttributeConverterConfig(new ProfileAttributeOptionConverterConfig(), true));
	}

	@Override
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		// A null id becomes 0 before the name check is delegated to the base class with the NAME,
		// DELETED and ID column names.
		id = id == null ? 0 : id;
		return super.isExistsByName(ao, "name", "deleted",
				"id", ProfileAttributeEntity.class, id, name);

	}

	@Override
	@SuppressWarnings("deprecation")
	public ProfileAttributeOption profileAttributeOptionCreate(Long companyId, ProfileAttributeOptionVo option) {
		// New options always start with DISABLED false and are linked to their attribute through
		// PROFILE_ATTRIBUTE_ID.
		final ProfileAttributeOptionEntity entity = ao.create(
				ProfileAttributeOptionEntity.class,
				new DBParam("value".toUpperCase(), option.getValue()),
				new DBParam("disabled".toUpperCase(), false),
				new DBParam("sequence_no".toUpperCase(), option.getSequenceNumber()),
				new DBParam("profile_attribute_id".toUpperCase(), option
						.getProfileAttributeId()));
		
		// Audit fields are stamped on the freshly created option from the current user.
		AOUtils.setAuditInfoOnCreate(entity, this.authContext);
		
		return TransformUtils.toProfileAttributeOptionImpl(entity);
	}

	@Override
	public ProfileAttributeOption profileAttributeOptionUpdate(Long companyId, ProfileAttributeOptionVo option) {
		final ProfileAttributeOptionEntity entity = ao.get(ProfileAttributeOptionEntity.class, option.getId());
		if (entity != null) {
			// Same partial-update rule as attributes: a blank value keeps the stored one, the
			// sequence number is always overwritten, and the parent attribute is replaced only
			// when an attribute id is given.
			if (isNotBlank(option.getValue())) {
				entity.setValue(option.getValue());
			}
			entity.setSequenceNumber(option.getSequenceNumber());
			if (option.getProfileAttributeId() != null) {
				final ProfileAttributeEntity attr = ao.get(ProfileAttributeEntity.class, option
						.getProfileAttributeId());
				entity.setProfileAttribute(attr);
			}
			AOUtils.setAuditInfoOnModify(entity, this.authContext);
			entity.save();
		}
		return TransformUtils.toProfileAttributeOptionImpl(entity);
	}

	@Override
	public List<ProfileAttributeOption> findAllByProfileAttributeId(Long companyId, Long id) {

		// Builds "PROFILE_ATTRIBUTE_ID = ? AND DISABLED = ? ", bound to id then false, so disabled
		// options are left out.
		final StringBuilder qStr = new StringBuilder("profile_attribute_id".toUpperCase())
				.append(EQUAL_ASSIGN).append(AND).append("disabled".toUpperCase())
				.append(EQUAL_ASSIGN);
		final ProfileAttributeOptionEntity[] entities = ao.find(ProfileAttributeOptionEntity.class,
				Query.select().where(qStr.toString(), id, false));

		return ProfileAttributeOptionConverter.optionEntityCollectionToOptionVoCollection(asList(entities));
	}

	@Override
	public Optional<ProfileAttributeOption> findProfileAttributeOptionById(Long companyId, Long id) {
		// Because of the DISABLED filter, an option removed through deleteProfileAttributeOption
		// is no longer found here.
		final StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(EQUAL_ASSIGN)
				.append(AND).append("disabled".toUpperCase()).append(EQUAL_ASSIGN);

		final ProfileAttributeOptionEntity[] entities = ao.find(ProfileAttributeOptionEntity.class,
				Query.select().where(qStr.toString(), id, false));

		ProfileAttributeOption option = null;
		if (entities.length > 0) {
			final ProfileAttributeOptionEntity entity = entities[0];
			option = ProfileAttributeOptionConverter.optionEntityToOptionVo(entity);
		}

		return Optional.ofNullable(option);
	}

	@Override
	public void deleteProfileAttributeOption(Long companyId, Long id) {

		final ProfileAttributeOptionEntity entity = ao.get(ProfileAttributeOptionEntity.class, id);
		// Soft delete: the row stays and DISABLED is set, which the option queries in this class
		// filter on.
		entity.setDisabled(Boolean.TRUE);
		AOUtils.setAuditInfoOnModify(entity, this.authContext);
		entity.save();

	}

	@Override
	public void delete(Long companyId, Long id) {
		final ProfileAttributeEntity entity = ao.get(ProfileAttributeEntity.class, id);
		entity.setDeleted(Boolean.TRUE); // soft delete, just set field 'DELETED' to TRUE
		// Stamped before save so the soft delete records who made it.
		AOUtils.setAuditInfoOnModify(entity, this.authContext);
		entity.save();
	}

	@Override
	public Optional<Integer> findMaxSequence(Long companyId, Long sectionId) {

		// Reads every attribute row, whatever its section or DELETED flag, and takes the highest
		// SEQUENCE_NUMBER in memory.
		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class);

		// Starts at 0, so no rows give Optional.of(0); the boxed int is never null, so the
		// Optional is never empty. Example: sequence numbers 2, 7 and 4 give 7.
		int maxSeqNumber = 0;
		if (entities.length > 0) {
			ProfileAttributeEntity e_max = Collections.max(Lists.newArrayList(entities),
					Comparator.comparing(ProfileAttributeEntity::getSequenceNumber));
			maxSeqNumber = e_max.getSequenceNumber();
		}

		return Optional.ofNullable(maxSeqNumber);
	}

	@Override
	public boolean checkSectionDuplicateByName(Long companyId, Long id, String name) {
		// A null id is mapped to 0 as for attributes, here checked against the section entity.
		id = (id == null) ? 0 : id;

		return super.isExistsByName(ao, "name", "deleted",
				"id", ProfileAttributeSectionEntity.class, id, name);

	}

	@Override
	public Optional<Integer> findSectionMaxSequence(Long companyId) {

		// Same in-memory maximum over all section rows, deleted ones included; an empty table
		// gives 0.
		final ProfileAttributeSectionEntity[] sections = ao.find(ProfileAttributeSectionEntity.class);

		int maxSeqNumber = 0;
		if (sections.length > 0) {
			ProfileAttributeSectionEntity s = Collections.max(Lists.newArrayList(sections),
					Comparator.comparing(ProfileAttributeSectionEntity::getSequenceNumber));
			maxSeqNumber = s.getSequenceNumber();
		}

		return Optional.ofNullable(maxSeqNumber);
	}

	@Override
	public ProfileAttributeSection create(Long companyId, ProfileAttributeSectionVo section) {
		// Sections start with DELETED false; audit fields are stamped and the entity saved before
		// conversion.
		ProfileAttributeSectionEntity sectionEntity = this.ao.create(ProfileAttributeSectionEntity.class,
				new DBParam("name".toUpperCase(), section.getName()), 
				new DBParam("deleted".toUpperCase(), false),
				new DBParam("description".toUpperCase(), section.getDescription()),
				new DBParam("sequence_number".toUpperCase(), section.getSequenceNumber()));

		AOUtils.setAuditInfoOnCreate(sectionEntity, this.authContext);
		
		sectionEntity.save();
		
		return TransformUtils.toProfileAttributeSectionImpl(sectionEntity);
	}

	@Override
	public Optional<ProfileAttributeSection> sectionFindById(Long companyId, Long id,
			ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {

		// "ID = ? AND DELETED = ? " bound to id then false; only the first row, if any, is
		// converted with the caller's config.
		final StringBuilder qStr = new StringBuilder("id".toUpperCase())
				.append(EQUAL_ASSIGN).append(AND).append("deleted".toUpperCase())
				.append(EQUAL_ASSIGN);

		final ProfileAttributeSectionEntity[] entities = ao.find(ProfileAttributeSectionEntity.class,
				Query.select().where(qStr.toString(), id, false));

		ProfileAttributeSection section = null;
		if (entities.length > 0) {
			final ProfileAttributeSectionEntity entity = entities[0];
			section = ProfileAttributeSectionConverter.sectionEntityTosectionVo(entity,
					profileAttributeSectionConverterConfig);
		}

		return Optional.ofNullable(section);
	}

	@Override
	public ProfileAttributeSection update(Long companyId, ProfileAttributeSectionVo section) {
		// Unlike the attribute update, name, description and sequence number are overwritten even
		// when null; a missing row skips the write.
		ProfileAttributeSectionEntity entity = this.ao.get(ProfileAttributeSectionEntity.class, section.getId());
		if (entity != null) {
			entity.setName(section.getName());
			entity.setDescription(section.getDescription());
			entity.setSequenceNumber(section.getSequenceNumber());
			
			AOUtils.setAuditInfoOnModify(entity, this.authContext);
			
			entity.save();
		}
		return TransformUtils.toProfileAttributeSectionImpl(entity);
	}

	@Override
	public void deleteSection(Long companyId, Long id) {
		// Only the section row is flagged; its attributes keep their own DELETED value, but the
		// joined queries below drop them because they also require the section to be undeleted.
		ProfileAttributeSectionEntity entity = this.ao.get(ProfileAttributeSectionEntity.class, id);
		entity.setDeleted(true);
		entity.save();
	}

	@SuppressWarnings("deprecation")
	@Override
	public ProfileAttribute updateSequence(Long companyId, Long id, int seqNumber) {

		final ProfileAttributeEntity entity = ao.get(ProfileAttributeEntity.class, id);

		// An unknown id gives null rather than an exception, so callers must check the result.
		if (null == entity) {
			return null;
		}

		// Only the sequence number changes; audit info is stamped before save.
		entity.setSequenceNumber(seqNumber);

		AOUtils.setAuditInfoOnModify(entity, this.authContext);

		entity.save();
		return TransformUtils.toProfileAttributeImpl(entity);
	}

	@Override
	public ProfileAttributeSection updateSectionSequence(Long companyId, Long id, int seqNumber) {
		// Same as updateSequence for sections, returning null for an unknown id; no audit info is
		// set here.
		final ProfileAttributeSectionEntity entity = ao.get(ProfileAttributeSectionEntity.class, id);

		if (null == entity) {
			return null;
		}

		entity.setSequenceNumber(seqNumber);
		entity.save();
		return TransformUtils.toProfileAttributeSectionImpl(entity);
	}

	@Override
	public List<ProfileAttribute> findAll(Long companyId, Pageable pageable, String query) {
		// Aliases let the WHERE clause tell the attribute's DELETED column from the section's,
		// since both tables have one.
		final String sectionAlias = "PAS";
		final String attributeAlias = "PA";

		// NAME is passed through DaoHelper.quote with the entity manager before it goes inside
		// LOWER(...).
		final String nameColumn = DaoHelper.quote("name".toUpperCase(), this.ao);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(attributeAlias).append(".").append("deleted".toUpperCase())
				.append(EQUAL_ASSIGN).append(AND).append(sectionAlias).append(".")
				.append("deleted".toUpperCase()).append(EQUAL_ASSIGN).append(AND)
				.append(attributeAlias).append(".").append("active".toUpperCase())
				.append(EQUAL_ASSIGN).append(AND).append("LOWER (").append(attributeAlias).append(".")
				.append(nameColumn).append(") LIKE ?");

		// Arguments bind in placeholder order: attribute not deleted, section not deleted,
		// attribute active, then the pattern. A query of "Ann" becomes "%ann%" and is matched
		// against the lower-cased name, giving a case-insensitive substring search.
		Query sqlQuery = Query
				.select()
				.alias(ProfileAttributeEntity.class, attributeAlias)
				.alias(ProfileAttributeSectionEntity.class, sectionAlias)
				.join(ProfileAttributeSectionEntity.class,
						sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias
								+ "." + "section_id".toUpperCase())
				.where(whereClause.toString(), false, false, true, "%" + StringUtils.lowerCase(query) + "%");
		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class, sqlQuery);

		return TransformUtils.toProfileAttributeImplCollection(asList(entities));
	}

	@Override
	public ProfileAttribute findByName(Long companyId, String name) {
		// Both sides are lower-cased, so the match ignores case; DELETED and ACTIVE are not
		// checked, and only the first match is returned, or null when none.
		final String nameColumn = DaoHelper.quote("name".toUpperCase(), this.ao);
		final ProfileAttributeEntity[] entities = ao.find(
				ProfileAttributeEntity.class,
				Query.select()
						.where("LOWER(" + nameColumn + ") = LOWER(?) ", name));

		ProfileAttribute attribute = null;
		if (entities.length > 0) {
			final ProfileAttributeEntity entity = entities[0];
			attribute = TransformUtils.toProfileAttributeImpl(entity);
		}

		return attribute;
	}

	@Override
	public List<ProfileAttribute> findByCompanyId(Long companyId) {
		// Same join and filters as findAll without the name pattern, bound as false, false, true.
		final String sectionAlias = "SEC";
		final String attributeAlias = "ATTR";
		StringBuilder qStr = new StringBuilder();
		qStr.append(attributeAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
				.append(AND).append(sectionAlias).append(".").append("deleted".toUpperCase())
				.append(EQUAL_ASSIGN).append(AND).append(attributeAlias).append(".").append("active".toUpperCase())
				.append(EQUAL_ASSIGN);

		// Sorts by section sequence first, then by attribute sequence, so attributes come grouped
		// in section order.
		StringBuilder order = new StringBuilder();
		order.append(sectionAlias).append(".").append("sequence_number".toUpperCase());
		order.append(", ").append(attributeAlias).append(".").append("sequence_number".toUpperCase()).append(" ASC");

		final net.java.ao.Query query = Query.select().alias(ProfileAttributeEntity.class, attributeAlias)
				.alias(ProfileAttributeSectionEntity.class, sectionAlias)
				.join(ProfileAttributeSectionEntity.class,
						sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias
								+ "." + "section_id".toUpperCase())
				.where(qStr.toString(), false, false, true)
				.order(order.toString());

		final ProfileAttributeEntity[] entities = ao.find(
				ProfileAttributeEntity.class, query);

		// Converted with a default converter config.
		return ProfileAttributeConverter.attributeEntityCollectionToAttributeVoCollection(asList(entities), new ProfileAttributeConverterConfig());

	}

	@Override
	@Deprecated
	public Map<Long, ProfileAttribute> findByIds(Long companyId, List<Long> ids) {

		// A null or empty id list returns an empty map before any SQL is built, so no empty IN ()
		// is sent.
		if (!CollectionUtils.isNotEmpty(ids)) {
			return Collections.emptyMap();
		}

		// One "?" per id. Example: ids [7, 9] give "DELETED = ? AND ID IN (?, ? ) " with params
		// [false, 7, 9]; false goes first because the DELETED placeholder comes first.
		final String placeholderCommaList = String.join(", ",
				Iterables.transform(ids, Functions.constant("?")));
		final ArrayList<Object> params = new ArrayList<>();
		params.add(false);
		params.addAll(ids);

		final StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND).append("id".toUpperCase()).append(" IN ")
			.append("(").append(placeholderCommaList).append(" ) ");

		final Query query = Query.select().where(qStr.toString(),
				params.toArray());
		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class, query);

		final List<ProfileAttribute> list = TransformUtils.toProfileAttributeImplCollection(asList(entities));

		// Keyed by id; each row matches IN once, so a repeated id in the input still yields a
		// single entry.
		return list.stream().collect(Collectors.toMap(ProfileAttribute::getId, attr -> attr));
	}
	
	@Override
	public Map<Long, ProfileAttribute> findByIds(Long companyId, List<Long> ids, ProfileAttributeConverterConfig profileAttributeConverterConfig) {

		// Same query as the deprecated overload; only the conversion differs, using the caller's
		// config.
		if (!CollectionUtils.isNotEmpty(ids)) {
			return Collections.emptyMap();
		}

		final String placeholderCommaList = String.join(", ",
				Iterables.transform(ids, Functions.constant("?")));
		final ArrayList<Object> params = new ArrayList<>();
		params.add(false);
		params.addAll(ids);

		final StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND).append("id".toUpperCase()).append(" IN ")
			.append("(").append(placeholderCommaList).append(" ) ");

		final Query query = Query.select().where(qStr.toString(),
				params.toArray());
		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class, query);

		final List<ProfileAttribute> list = ProfileAttributeConverter.attributeEntityCollectionToAttributeVoCollection(asList(entities), profileAttributeConverterConfig);

		return list.stream().collect(Collectors.toMap(ProfileAttribute::getId, attr -> attr));
	}
	

	@Override
	public List<ProfileAttribute> findByTypes(Long companyId, List<Integer> types) {

		// Arguments bind as attribute not deleted, section not deleted, attribute active, then
		// each type for the IN list. Example: types [1, 4] give "IN ( ?, ? ) " with params [false,
		// false, true, 1, 4].
		String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(types, Functions.constant("?")));
		final ArrayList<Object> params = new ArrayList<>();

		params.add(false);
		params.add(false);
		params.add(true);
		params.addAll(types);

		Object[] typeIds = Iterables.toArray(params, Object.class);

		String sectionAlias = "SECT";
		String attributeAlias = "ATTRI";
		StringBuilder qStr = new StringBuilder();
		qStr.append(attributeAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND).append(sectionAlias).append(".").append("deleted".toUpperCase())
			.append(EQUAL_ASSIGN).append(AND).append(attributeAlias).append(".").append("active".toUpperCase())
			.append(EQUAL_ASSIGN).append(AND).append(attributeAlias).append(".").append("type".toUpperCase())
			.append(" IN ( ").append(placeholderCommaList).append(" ) ");

		final Query query = Query.select().alias(ProfileAttributeEntity.class, attributeAlias)
				.alias(ProfileAttributeSectionEntity.class, sectionAlias)
				.join(ProfileAttributeSectionEntity.class,
						sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias
								+ "." + "section_id".toUpperCase())
				.where(qStr.toString(), typeIds);

		final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class,query);

		return TransformUtils.toProfileAttributeImplCollection(asList(entities));
	}

	@Override
	public long countProfileAttributes() {
		// Counts attributes that are not deleted and whose section is not deleted; ACTIVE is not
		// required here.
		final String sectionAlias = "SECTION";
		final String attributeAlias = "ATTRIBUTE";
		final StringBuilder qStr = new StringBuilder();
		qStr.append(attributeAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND).append(sectionAlias).append(".").append("deleted".toUpperCase())
			.append(EQUAL_ASSIGN);

		final Query query = Query.select().alias(ProfileAttributeEntity.class, attributeAlias)
				.alias(ProfileAttributeSectionEntity.class, sectionAlias)
				.join(ProfileAttributeSectionEntity.class,
						sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias
								+ "." + "section_id".toUpperCase())
				.where(qStr.toString(), false, false);

		return ao.count(ProfileAttributeEntity.class, query);
	}

	@Override
	public boolean canEditOneOfAttribute(Long companyId, boolean isSelf, boolean isManager, boolean isIndirectManager) {

		// With no role there is nothing to match, so false is returned without a query.
		if (!isSelf && !isManager && !isIndirectManager) {
			return false;
		}

		final StringBuilder qStr = new StringBuilder();
		final List<Object> params = new ArrayList<>();

		qStr.append("P").append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND);
		params.add(false);

		qStr.append("P").append(".").append("active".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND);
		params.add(true);
		
		// The role conditions are joined by OR, so they are wrapped in parentheses; since AND
		// binds tighter, without them an attribute matching one role would pass whatever its
		// deleted, active and type values. TYPE != ? leaves out derived attributes.
		qStr.append("P").append(".").append("type".toUpperCase()).append(" != ?").append(AND).append("(");
		params.add(ProfileAttributeType.DERIVED.value());

		buildEditableClause(qStr, params, isSelf, isManager, isIndirectManager);

		qStr.append(")");

		// True when at least one attribute passes; only a count is fetched.
		return ao.count(ProfileAttributeEntity.class, Query.select().alias(ProfileAttributeEntity.class, "P")
				.where(qStr.toString(), params.toArray())) > 0;
	}

	/**
	 * Appends one EDITABLE_TO IN (?, ?, ?, ?) per requested role, joined by OR, and four values
	 * per role in the same order. Each list holds the role's value, its sum with each other role
	 * and the sum of all three, so EDITABLE_TO is read as a sum of role values and any combination
	 * including the role matches. Example: isSelf plus isIndirectManager give two groups, one OR
	 * and eight values. Callers must pass at least one true flag, or nothing is appended.
	 */
	private void buildEditableClause(StringBuilder qStr, List<Object> params, boolean isSelf, boolean isManager,
			boolean isIndirectManager) {

		String inClause = " IN (?, ?, ?, ?)";
		
		if (isSelf) {
			qStr.append("P").append(".").append("editable_to".toUpperCase()).append(inClause);
			params.addAll(asList(ProfileAttributeEditableToPerm.SELF.value(),
					ProfileAttributeEditableToPerm.SELF.value() + ProfileAttributeEditableToPerm.MANAGER.value(),
					ProfileAttributeEditableToPerm.SELF.value()
							+ ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
					ProfileAttributeEditableToPerm.SELF.value() + ProfileAttributeEditableToPerm.MANAGER.value()
							+ ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()));
		}

		if (isManager) {
			// An OR is written only when an earlier group exists; the indirect-manager branch
			// below checks isSelf || isManager for the same reason.
			if (isSelf) {
				qStr.append(" OR ");
			}

			qStr.append("P").append(".").append("editable_to".toUpperCase()).append(inClause);
			
			params.addAll(asList(ProfileAttributeEditableToPerm.MANAGER.value(),
					ProfileAttributeEditableToPerm.SELF.value() + ProfileAttributeEditableToPerm.MANAGER.value(),
					ProfileAttributeEditableToPerm.MANAGER.value()
							+ ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
					ProfileAttributeEditableToPerm.SELF.value() + ProfileAttributeEditableToPerm.MANAGER.value()
							+ ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()));
		}

		if (isIndirectManager) {
			if (isSelf || isManager) {
				qStr.append(" OR ");
			}

			qStr.append("P").append(".").append("editable_to".toUpperCase()).append(inClause);
			params.addAll(asList(ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
					ProfileAttributeEditableToPerm.SELF.value() + ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
					ProfileAttributeEditableToPerm.MANAGER.value() + ProfileAttributeEditableToPerm.INDIRECT_MANAGER
							.value(),
					ProfileAttributeEditableToPerm.SELF.value() + ProfileAttributeEditableToPerm.MANAGER.value()
							+ ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()));
		}
	}

	@Override
	public List<ProfileAttributeSection> findEditableSections(Long companyId, boolean isSelf, boolean isManager,
			boolean isIndirectManager, ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {

		if (!isSelf && !isManager && !isIndirectManager) {
			return Collections.emptyList();
		}

		// Starts from sections aliased S and joins attributes aliased P on the section id, so
		// before distinct a section appears once per matching attribute.
		final Query query = Query.select()
				.from(ProfileAttributeSectionEntity.class).alias(ProfileAttributeSectionEntity.class, "S");
		
		final StringBuilder on = new StringBuilder();
		on.append("S").append(".").append("id".toUpperCase());
		on.append(" = ");
		on.append("P").append(".").append("section_id".toUpperCase());
		query.join(ProfileAttributeEntity.class, on.toString())
				.alias(ProfileAttributeEntity.class, "P");

		final StringBuilder qStr = new StringBuilder();
		final List<Object> params = new ArrayList<>();

		// Same filters and role clause as canEditOneOfAttribute, plus the section's own DELETED
		// flag; each value is added right after its placeholder to keep them aligned.
		qStr.append("S").append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND);
		params.add(false);
		qStr.append("P").append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND);
		params.add(false);
		qStr.append("P").append(".").append("active".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND);
		params.add(true);
		qStr.append("P").append(".").append("type".toUpperCase()).append(" != ?").append(AND).append("(");
		params.add(ProfileAttributeType.DERIVED.value());

		buildEditableClause(qStr, params, isSelf, isManager, isIndirectManager);

		qStr.append(")");

		StringBuilder order = new StringBuilder();
		order.append("S").append(".").append("sequence_number".toUpperCase()).append(" ASC");

		// distinct collapses the per-attribute duplicates, so each section with at least one
		// editable attribute appears once, ordered by section sequence.
		query.where(qStr.toString(), params.toArray())
				.order(order.toString())
				.distinct();

		final ProfileAttributeSectionEntity[] sections = ao.find(ProfileAttributeSectionEntity.class,query);

		return ProfileAttributeSectionConverter.sectionEntityCollectionTosectionVoCollection(asList(sections), profileAttributeSectionConverterConfig);
	}

	@Override
	public List<ProfileAttributeOption> findOptionsByOptionIds(Long companyId, List<Long> optionIds) {

		// Null or empty input returns an empty list without querying.
		if (CollectionUtils.isEmpty(optionIds)) {
			return Collections.emptyList();
		}

		List<Object> params = new ArrayList<>();
		final StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(" IN (")
			.append(StringUtils.join(Iterables.transform(optionIds, Functions.constant("?")), ", ")).append(")")
			.append(AND).append("disabled".toUpperCase()).append(EQUAL_ASSIGN);

		// Ids are added before false because the IN list comes before DISABLED in this string, the
		// reverse of findByIds. Example: [3, 8] give "ID IN (?, ?) AND DISABLED = ? " with params
		// [3, 8, false].
		params.addAll(optionIds);
		params.add(false);

		final ProfileAttributeOptionEntity[] entities = ao.find(
				ProfileAttributeOptionEntity.class,
				Query.select()
						.where(qStr
								.toString(),
								params.toArray()));

		return ProfileAttributeOptionConverter.optionEntityCollectionToOptionVoCollection(asList(entities));
	}

}
