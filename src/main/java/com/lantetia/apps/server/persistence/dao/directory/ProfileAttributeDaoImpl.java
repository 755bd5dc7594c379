/*
 * Reads and writes profile attributes, the sections that group them and the options attached to
 * them, all through the Active Objects handle. Removal is a soft delete: attributes and sections
 * get DELETED set and options get DISABLED set, and the finder queries filter on those flags.
 * Queries are raw where strings built with StringBuilder, where each "?" is matched by position to
 * a parameter value, so the order of appends and the order of values must stay in step. Several
 * queries join attributes to their section so that rows are also hidden when the section is
 * deleted. Creates and updates stamp audit data through AOUtils before the entity is returned or
 * saved.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeOptionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Spring component; the isExistsByName helper used by both duplicate checks is inherited from
 * BaseDaoImpl.
 */
@Component
public class ProfileAttributeDaoImpl extends BaseDaoImpl implements ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> {


    /**
     * Active Objects handle used for every find, get, create and count here; the constructor
     * rejects null through Preconditions.
     */
    private final ActiveObjects ao;

    /**
     * Passed to AOUtils whenever audit data is stamped on create or modify; unlike ao, it is
     * stored without a null check.
     */
    private final AuthenticationContext authContext;

    /**
     * Joins two conditions in the built where strings; the surrounding spaces keep the pieces
     * apart, e.g. "SECTION_ID = ? " + " AND " + "DELETED = ? ".
     */
    private static final String AND = " AND ";
    /**
     * Each use adds exactly one placeholder, so every append of this constant needs one matching
     * value in the parameter list at the same position.
     */
    private static final String EQUAL_ASSIGN = " = ? ";

    @Inject
    public ProfileAttributeDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
	public List<ProfileAttributeSection> findAllSections(Long companyId, ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {

        // Only non-deleted sections are returned, in no set order; the converter config decides
        // what nested data goes into each section value.
        final Query q = Query.select().where("deleted".toUpperCase() + " = ? ", false);
        final ProfileAttributeSectionEntity[] sections = ao.find(ProfileAttributeSectionEntity.class, q);
        return ProfileAttributeSectionConverter.sectionEntityCollectionTosectionVoCollection(Arrays.asList(sections),profileAttributeSectionConverterConfig);
    }

    /**
     * Only retrieve attributes of a specific profile section.
     *
     * @param sectionId - id of the section of which attributes will be retrieved
     * @return a list of profile attributes belongs to section
     */
    @Override
	public List<ProfileAttribute> findAllBySection(final Long companyId, final Long sectionId) {
        // Builds "SECTION_ID = ?  AND  DELETED = ? ", bound below to sectionId and false in that
        // order; results come back by ascending sequence number.
        StringBuilder qStr = new StringBuilder("section_id".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
        final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
                Query.select().where(qStr.toString(), sectionId, false)
                        .order("sequence_number".toUpperCase() + " ASC")
        );

        // Converted with TransformUtils, not the config-driven converter used by the other
        // finders.
        return TransformUtils.toProfileAttributeImplCollection(Arrays.asList(entities));
    } // end function

    /**
     * Find a profile attribute based on @param id.
     *
     * @param id - id of profile attribute
     * @return Optional<ProfileAttribute>
     */
    @Override
    @Deprecated
	public Optional<ProfileAttribute> findById(final Long companyId, final Long id) {
        // Matches the id only while DELETED is false, so a soft-deleted attribute gives an empty
        // Optional here but is still found by findProfileAttribute.
        StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
        final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
            Query.select().where(qStr.toString(), id, false)
        );


        ProfileAttribute attribute = null;
        // Only the first match is used; with no match the attribute stays null and the Optional
        // below is empty.
        if (entities.length > 0) {
            final ProfileAttributeEntity entity = entities[0];
            attribute = TransformUtils.toProfileAttributeImpl(entity);
            // The converted section is set on the result as a separate step after the attribute
            // itself is converted.
            attribute.setSection(TransformUtils.toProfileAttributeSectionImpl(entity.getSection()));
         } // end if
         return Optional.ofNullable(attribute);
	} // end function

    @Override
	public Optional<ProfileAttribute> findById(final Long companyId, final Long id,
                                               ProfileAttributeConverterConfig profileAttributeConverterConfig) {
        // Same id-and-not-deleted filter as the deprecated overload; the difference is the
        // conversion below, driven by the caller's config.
        StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
        final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
                Query.select().where(qStr.toString(), id, false)
        );


        ProfileAttribute attribute = null;
        if (entities.length > 0) {
            final ProfileAttributeEntity entity = entities[0];
            // The config passed in decides what related data the converter adds to the value.
            attribute = ProfileAttributeConverter.attributeEntityToAttributeVo(entity, profileAttributeConverterConfig);
        } // end if
        return Optional.ofNullable(attribute);
    } // end function

    @Override
	public Optional<ProfileAttribute> findProfileAttribute(final Long companyId, final Long id) {
        // Looks up by id only, including deleted attributes
            final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
                Query.select().where("id".toUpperCase() + " = ?", id)
        );


        // No DELETED filter applies, so a soft-deleted attribute is returned here, with its
        // section attached as in findById.
        ProfileAttribute attribute = null;
        if (entities.length > 0) {
            final ProfileAttributeEntity entity = entities[0];
            attribute = TransformUtils.toProfileAttributeImpl(entity);
            attribute.setSection(TransformUtils.toProfileAttributeSectionImpl(entity.getSection()));
        } // end if
        return Optional.ofNullable(attribute);
    } // end function

    /**
     * Insert new profile attribute.
     *
     * @param attribute - profile attribute
     * @return ProfileAttribute
     */
    @Override
	public ProfileAttribute create(final Long companyId, final ProfileAttributeVo attribute) {
        // DELETED is always written as false; every other column comes from the value object, and
        // the section is set through its SECTION_ID foreign key.
        final ProfileAttributeEntity entity = ao.create(ProfileAttributeEntity.class,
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
            new DBParam("mapped_by".toUpperCase(), attribute.getMappedBy())
        );
        // Audit data is stamped right after the row is inserted, before the entity is converted
        // for the caller.
        AOUtils.setAuditInfoOnCreate(entity, authContext);

        return TransformUtils.toProfileAttributeImpl(entity);
    } // end function

    /**
     * Update info of profile attribute entity in database (active object).
     *
     * @param attribute - profile attribute.
     * @return ProfileAttribute
     */
    @Override
	public ProfileAttribute update(final Long companyId, final ProfileAttributeVo attribute) {
        // Get profile attribute entity by id
        final ProfileAttributeEntity entity = ao.get(ProfileAttributeEntity.class, attribute.getId());
        // An unknown id skips every write; the converter call at the end still receives whatever
        // get returned.
        if (entity != null) {
            // A blank or null name keeps the stored name, while description and type are
            // overwritten even when the value object holds null.
            if (StringUtils.isNotBlank(attribute.getName())) {
                entity.setName(attribute.getName());
            }
            entity.setDescription(attribute.getDescription());
            entity.setType(attribute.getType());
            // The section changes only when sectionId is given; sectionChoose, if present, wins
            // over it, e.g. sectionId 3 and sectionChoose 7 move the attribute to section 7.
            if (attribute.getSectionId() != null) {
                Long secId = attribute.getSectionId();
                if (attribute.getSectionChoose() != null) {
                    secId = attribute.getSectionChoose();
                }
                final ProfileAttributeSectionEntity section = ao.get(ProfileAttributeSectionEntity.class, secId);
                entity.setSection(section);
            }
            // These five fields are copied as-is, with no null checks, so a partial value object
            // clears them.
            entity.setActive(attribute.getActive());
            entity.setVisibleTo(attribute.getVisibleTo());
            entity.setEditableTo(attribute.getEditableTo());
            entity.setSequenceNumber(attribute.getSequenceNumber());
            entity.setFormula(attribute.getFormula());
            entity.setMappedBy(attribute.getMappedBy());

            // Audit data is set before save so that it goes to the database in the same save.
            AOUtils.setAuditInfoOnModify(entity, authContext);

            entity.save();
        } // end if
        // The result is built through the converter with a new option-converter config and a true
        // flag, not through TransformUtils as create does.
        return ProfileAttributeConverter.attributeEntityToAttributeVo(entity, new ProfileAttributeConverterConfig(new ProfileAttributeOptionConverterConfig(), true));
    } // end function

    /**
     * Check whether duplicated profile attribute.
     *
     * @param name - name of profile attribute
     * @param id - id of profile attribute
     * @return boolean - true | false
     */
    @Override
	public boolean checkDuplicateByName(final Long companyId, Long id, final String name) {
        // A null id, as for an attribute not yet created, becomes 0L so the helper always receives
        // a number; column names are passed in lower case.
        id = id == null ? 0L : id;
        return isExistsByName(ao, "name", "deleted", "id", ProfileAttributeEntity.class, id, name);
    } // end function

    // Profile attribute option


    /**
     * Insert new profile attribute option.
     * 
     * @param option - profile attribute option.
     * @return ProfileAttributeOption
     */
    @Override
	public ProfileAttributeOption profileAttributeOptionCreate(final Long companyId, final ProfileAttributeOptionVo option) {
        // New options always start with DISABLED false; the sequence goes to the SEQUENCE_NO
        // column, which differs from SEQUENCE_NUMBER on attributes and sections.
        final ProfileAttributeOptionEntity entity = ao.create(ProfileAttributeOptionEntity.class,
            new DBParam("value".toUpperCase(), option.getValue()),
            new DBParam("disabled".toUpperCase(), false),
            new DBParam("sequence_no".toUpperCase(), option.getSequenceNumber()),
            new DBParam("profile_attribute_id".toUpperCase(), option.getProfileAttributeId())
        );

        // Audit data is stamped after the insert, before conversion.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
         
        return TransformUtils.toProfileAttributeOptionImpl(entity);
    } // end function

    /**
     * Update existing profile attribute option.
     *
     * @param option - profile attribute option.
     * @return ProfileAttributeOption
     */
    @Override
	public ProfileAttributeOption profileAttributeOptionUpdate(final Long companyId, final ProfileAttributeOptionVo option) {
        // Get profile attribute option entity by id
        final ProfileAttributeOptionEntity entity = ao.get(ProfileAttributeOptionEntity.class, option.getId());
        if (entity != null) {
            // A blank value keeps the stored text, but the sequence number is always overwritten.
            if (StringUtils.isNotBlank(option.getValue())) {
                entity.setValue(option.getValue());
            }
            entity.setSequenceNumber(option.getSequenceNumber());
            // The owning attribute is re-linked only when a profile attribute id is given;
            // otherwise the current owner stays.
            if (option.getProfileAttributeId() != null) {
                ProfileAttributeEntity attr = ao.get(ProfileAttributeEntity.class, option.getProfileAttributeId());
                entity.setProfileAttribute(attr);
            }
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }

        return TransformUtils.toProfileAttributeOptionImpl(entity);
    } // end function

	@Override
	public List<ProfileAttributeOption> findAllByProfileAttributeId(final Long companyId, final Long id) {
        // Builds "PROFILE_ATTRIBUTE_ID = ?  AND  DISABLED = ? ", bound to the attribute id and
        // false; no order is applied to the result.
        StringBuilder qStr = new StringBuilder("profile_attribute_id".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append("disabled".toUpperCase()).append(EQUAL_ASSIGN);
        final ProfileAttributeOptionEntity[] entities = ao.find(
            ProfileAttributeOptionEntity.class,
            Query.select().where(qStr.toString(), id, false)
        );

        return ProfileAttributeOptionConverter.optionEntityCollectionToOptionVoCollection(Arrays.asList(entities));
    }


    /**
     * Find a option of profile attribute based on id passed in @param.
     *
     * @param id - id of profile attribute option
     * @return Optional<ProfileAttributeOption>
     */
    @Override
	public Optional<ProfileAttributeOption> findProfileAttributeOptionById(final Long companyId, final Long id) {
        // Disabled options are excluded, so an option removed by deleteProfileAttributeOption
        // gives an empty Optional.
        StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append("disabled".toUpperCase()).append(EQUAL_ASSIGN);
        final ProfileAttributeOptionEntity[] entities = ao.find(
                ProfileAttributeOptionEntity.class,
                Query.select().where(qStr.toString(), id, false)
        );

        // The first matching row, if any, becomes the result.
        ProfileAttributeOption option = null;
        if (entities.length > 0) {
            final ProfileAttributeOptionEntity entity = entities[0];
            option = ProfileAttributeOptionConverter.optionEntityToOptionVo(entity);
         } // end if
         return Optional.ofNullable(option);
	} // end function

    @Override
	public void deleteProfileAttributeOption(final Long companyId, final Long id) {
        // Get profile attribute option entity by id
        final ProfileAttributeOptionEntity entity = ao.get(ProfileAttributeOptionEntity.class, id);

        // Soft delete: the row stays, but DISABLED true hides it from the finders below that
        // filter on that flag.
        entity.setDisabled(true);
        AOUtils.setAuditInfoOnModify(entity, authContext);

        entity.save();
    }

    @Override
	public void delete(final Long companyId, final Long id) {
        // Get profile attribute entity by id
        final ProfileAttributeEntity entity = ao.get(ProfileAttributeEntity.class, id);

        // Soft delete: DELETED true hides the attribute from every finder here that checks it,
        // though findProfileAttribute and findByName still return it.
        entity.setDeleted(true);

        AOUtils.setAuditInfoOnModify(entity, authContext);
        entity.save();
    } // end function

    @Override
    public Optional<Integer> findMaxSequence(final Long companyId, final Long sectionId) {
        // The result is always present; it holds 0 when no attribute rows exist.
        Optional<Integer> ret;
        // Reads every attribute row without a where clause, so deleted attributes and those of
        // every section take part; e.g. sequence numbers 1, 4 and 2 give 4.
        final ProfileAttributeEntity[] entities = ao.find(ProfileAttributeEntity.class);
        int maxSeqNumber = 0;
        if (entities.length > 0) {
            // Picks the row with the largest sequence number by comparing getSequenceNumber across
            // the whole array.
            final ProfileAttributeEntity entity = Collections.max(Lists.newArrayList(entities),
                    Comparator.comparing(ProfileAttributeEntity::getSequenceNumber));
            maxSeqNumber = entity.getSequenceNumber();
        } // end if

        // maxSeqNumber is a primitive int, so the boxed value is never null and the Optional is
        // never empty.
        ret = Optional.ofNullable(maxSeqNumber);

        return ret;
    } // end function

    /**
     * Check whether duplicated section.
     *
     * @param name - name of section
     * @param id - id of section
     * @return boolean - true | false
     */
    @Override
	public boolean checkSectionDuplicateByName(final Long companyId, Long id, final String name) {
        // Same null-to-0L rule as checkDuplicateByName, applied to the section table.
        id = id == null ? 0L : id;
        return isExistsByName(ao, "name", "deleted", "id", ProfileAttributeSectionEntity.class, id, name);
    } // end function

    @Override
    public Optional<Integer> findSectionMaxSequence(final Long companyId) {
        Optional<Integer> ret;
        // Covers all section rows, deleted ones included; with none the result is Optional of 0.
        final ProfileAttributeSectionEntity[] sections = ao.find(ProfileAttributeSectionEntity.class);
        int maxSeqNumber = 0;
        if (sections.length > 0) {
            final ProfileAttributeSectionEntity section = Collections.max(Lists.newArrayList(sections),
                    Comparator.comparing(ProfileAttributeSectionEntity::getSequenceNumber));
            maxSeqNumber = section.getSequenceNumber();
        } // end if

        ret = Optional.ofNullable(maxSeqNumber);

        return ret;
    } // end function

    /**
     * Insert new profile attribute section.
     *
     * @param section - profile attribute section
     * @return ProfileAttributeSection
     */
    @Override
	public ProfileAttributeSection create(final Long companyId, final ProfileAttributeSectionVo section) {
        // A new section always starts with DELETED false.
        final ProfileAttributeSectionEntity sectionEntity = ao.create(ProfileAttributeSectionEntity.class,
                new DBParam("name".toUpperCase(), section.getName()),
                new DBParam("deleted".toUpperCase(), false),
                new DBParam("description".toUpperCase(), section.getDescription()),
                new DBParam("sequence_number".toUpperCase(), section.getSequenceNumber())
        );
        AOUtils.setAuditInfoOnCreate(sectionEntity, authContext);
        // Saved explicitly after stamping audit data so those fields are written to the database.
        sectionEntity.save();

        return TransformUtils.toProfileAttributeSectionImpl(sectionEntity);
    } // end function

    @Override
	public Optional<ProfileAttributeSection> sectionFindById(final Long companyId, final Long id,
                                                             ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {
        // Builds "ID = ?  AND  DELETED = ? "; a deleted section gives an empty Optional.
        StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
        final ProfileAttributeSectionEntity[] entities = ao.find(
                ProfileAttributeSectionEntity.class,
                Query.select().where(qStr.toString(), id, false)
        );

        ProfileAttributeSection section = null;
        if (entities.length > 0) {
            final ProfileAttributeSectionEntity entity = entities[0];
            // The caller's config decides what nested data the converter puts into the section
            // value.
            section = ProfileAttributeSectionConverter.sectionEntityTosectionVo(entity, profileAttributeSectionConverterConfig);
        } // end if
        return Optional.ofNullable(section);
    } // end function

    /**
     * Update info of profile attribute section entity in database (active object).
     *
     * @param section - profile attribute section.
     * @return ProfileAttributeSection
     */
    @Override
	public ProfileAttributeSection update(final Long companyId, final ProfileAttributeSectionVo section) {
        // Get profile attribute section entity by id
        final ProfileAttributeSectionEntity entity = ao.get(ProfileAttributeSectionEntity.class, section.getId());
        // Unlike the attribute update, name, description and sequence number are all overwritten,
        // even with null.
        if (entity != null) {
            entity.setName(section.getName());
            entity.setDescription(section.getDescription());
            entity.setSequenceNumber(section.getSequenceNumber());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        } // end if

        return TransformUtils.toProfileAttributeSectionImpl(entity);
    } // end function

    @Override
	public void deleteSection(final Long companyId, final Long id) {
        // Get profile attribute section entity by id
        final ProfileAttributeSectionEntity entity = ao.get(ProfileAttributeSectionEntity.class, id);

        // Soft delete without audit data; the section's attributes keep their own DELETED flag,
        // but the joined queries below still hide them because they also check the section flag.
        entity.setDeleted(true);

        entity.save();

    }

    @Override
    public ProfileAttribute updateSequence(final Long companyId, final Long id, final int seqNumber) {
        // Returns null rather than an Optional when the id matches no row.
        final ProfileAttributeEntity entity = ao.get(ProfileAttributeEntity.class, id);
        if (entity == null) {
            return null;
        }

        // Only the sequence number and audit data change; nothing is reordered, so equal numbers
        // among attributes are possible.
        entity.setSequenceNumber(seqNumber);
        AOUtils.setAuditInfoOnModify(entity, authContext);
        entity.save();

        return TransformUtils.toProfileAttributeImpl(entity);
    }

    @Override
    public ProfileAttributeSection updateSectionSequence(final Long companyId, final Long id, final int seqNumber) {
        // Same as updateSequence but for sections, and no audit data is stamped.
        final ProfileAttributeSectionEntity entity = ao.get(ProfileAttributeSectionEntity.class, id);
        if (entity == null) {
            return null;
        }

        entity.setSequenceNumber(seqNumber);
        entity.save();

        return TransformUtils.toProfileAttributeSectionImpl(entity);
    }

    @Override
    public List<ProfileAttribute> findAll(final Long companyId, final Pageable pageable, final String query) {

        // Aliases name the two joined tables so the shared DELETED column can be qualified in the
        // where string.
        final String sectionAlias = "PAS";
        final String attributeAlias = "PA";

        // The name column is passed through DaoHelper.quote before being placed inside LOWER(...)
        // in raw SQL.
        final String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);

        StringBuilder whereClause = new StringBuilder();
        // Four placeholders, bound in order to false (attribute not deleted), false (section not
        // deleted), true (active) and the LIKE pattern.
        whereClause.append(attributeAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN).
                append(AND).
                append(sectionAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN).
                append(AND).
                append(attributeAlias).append(".").append("active".toUpperCase()).append(EQUAL_ASSIGN).
                append(AND).
                append("LOWER (").append(attributeAlias).append(".").append(nameColumn).append(") LIKE ?");

        // The join keeps only attributes whose SECTION_ID matches a section row; a search for
        // "Dept" becomes the pattern "%dept%", matched against the lower-cased name.
        final Query sqlQuery = Query.select()
                .alias(ProfileAttributeEntity.class, attributeAlias)
                .alias(ProfileAttributeSectionEntity.class, sectionAlias)
                .join(ProfileAttributeSectionEntity.class, sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias + "." + "section_id".toUpperCase())
                .where(whereClause.toString(), false, false, true, "%" + StringUtils.lowerCase(query) + "%");
        final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
                sqlQuery
        );

        return TransformUtils.toProfileAttributeImplCollection(Arrays.asList(entities));
    }

    @Override
    public ProfileAttribute findByName(final Long companyId, final String name) {
        // Matches names without regard to case and without a DELETED filter, returning the first
        // hit or null, not an Optional.
        final String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
                Query.select()
                        .where("LOWER(" + nameColumn + ") = LOWER(?) ", name)
        );

        ProfileAttribute attribute = null;
        if (entities.length > 0) {
            final ProfileAttributeEntity entity = entities[0];
            attribute = TransformUtils.toProfileAttributeImpl(entity);
        } // end if
        return attribute;
    }

    @Override
	public List<ProfileAttribute> findByCompanyId(final Long companyId) {
        // Active, non-deleted attributes of non-deleted sections, ordered by section then attribute sequence

        final String sectionAlias = "SEC";
        final String attributeAlias = "ATTR";
        // Parameters bind in order: false for attribute DELETED, false for section DELETED, true
        // for ACTIVE.
        StringBuilder qStr = new StringBuilder(attributeAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append(sectionAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND)
                .append(attributeAlias).append(".").append("active".toUpperCase()).append(EQUAL_ASSIGN);

        // Builds "SEC.SEQUENCE_NUMBER, ATTR.SEQUENCE_NUMBER ASC"; the section key uses the default
        // ascending order.
        StringBuilder order = new StringBuilder();
        order.append(sectionAlias).append(".").append("sequence_number".toUpperCase());
        order.append(", ").append(attributeAlias).append(".").append("sequence_number".toUpperCase()).append(" ASC");
        final Query query = Query.select()
                .alias(ProfileAttributeEntity.class, attributeAlias)
                .alias(ProfileAttributeSectionEntity.class, sectionAlias)
                .join(ProfileAttributeSectionEntity.class, sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias + "." + "section_id".toUpperCase())
                .where(qStr.toString(), false, false, true)
                .order(order.toString());
        final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
                query
        );

        // Converted with a default converter config.
        return ProfileAttributeConverter.attributeEntityCollectionToAttributeVoCollection(Arrays.asList(entities), new ProfileAttributeConverterConfig());
    }

    @Override
    @Deprecated
	public Map<Long, ProfileAttribute> findByIds(Long companyId, final List<Long> ids) {
        // A null or empty list returns an empty map without a query; ids with no live row are
        // simply missing from the map.
        if (CollectionUtils.isNotEmpty(ids)) {

            // One "?" per id; e.g. [5, 9] gives "DELETED = ?  AND ID IN (?, ? ) " with parameters
            // [false, 5, 9].
            final String placeholderCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
            final List<Object> params = new ArrayList<>();
            // false goes first because the DELETED placeholder comes before the IN list in the
            // where string.
            params.add(false);
            params.addAll(ids);

            StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN)
                    .append(AND).append("id".toUpperCase())
                    .append(" IN ").append("(").append(placeholderCommaList)
                    .append(" ) ");
            Query query = Query.select().where(qStr.toString(), params.toArray());
            final ProfileAttributeEntity[] entities = ao.find(
                    ProfileAttributeEntity.class,
                    query);
            final List<ProfileAttribute> list = TransformUtils.toProfileAttributeImplCollection(Arrays.asList(entities));
            // Keyed by attribute id; each row in the result has its own id, so the map holds one
            // entry per row.
            return list.stream().collect(Collectors.toMap(ProfileAttribute::getId, attr -> attr));
        } else {
            return Collections.emptyMap();
        }
    } // end function

    @Override
	public Map<Long, ProfileAttribute> findByIds(Long companyId, final List<Long> ids,
                                                 ProfileAttributeConverterConfig profileAttributeConverterConfig) {
        // Same query as the deprecated overload; only the conversion differs, using the caller's
        // config.
        if (CollectionUtils.isNotEmpty(ids)) {

            final String placeholderCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
            final List<Object> params = new ArrayList<>();
            params.add(false);
            params.addAll(ids);

            StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN)
                    .append(AND).append("id".toUpperCase())
                    .append(" IN ").append("(").append(placeholderCommaList)
                    .append(" ) ");
            Query query = Query.select().where(qStr.toString(), params.toArray());
            final ProfileAttributeEntity[] entities = ao.find(
                    ProfileAttributeEntity.class,
                    query);
            // The caller's config decides what related data each attribute value carries.
            final List<ProfileAttribute> list = ProfileAttributeConverter.attributeEntityCollectionToAttributeVoCollection(Arrays.asList(entities), profileAttributeConverterConfig);
            return list.stream().collect(Collectors.toMap(ProfileAttribute::getId, attr -> attr));
        } else {
            return Collections.emptyMap();
        }
    } // end function

    @Override
	public List<ProfileAttribute> findByTypes(final Long companyId, final List<Integer> types) {
        // A null or empty type list returns an empty list without a query.
        if (CollectionUtils.isEmpty(types)) return Collections.emptyList();

        // One "?" per requested type, placed inside the IN list.
        final String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(types, Functions.constant("?")));

        // The three flag values come first because their placeholders precede the IN list; e.g.
        // types [1, 3] give parameters [false, false, true, 1, 3].
        final List<Object> params = new ArrayList<>();
        params.add(false);
        params.add(false);
        params.add(true);

        params.addAll(types);
        // Turned into an array so the values can be passed to the varargs where method.
        final Object[] typeIds = Iterables.toArray(params, Object.class);

        final String sectionAlias = "SECT";
        final String attributeAlias = "ATTRI";
        StringBuilder qStr = new StringBuilder(attributeAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append(sectionAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append(attributeAlias).append(".").append("active".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append(attributeAlias).append(".").append("type".toUpperCase()).append(" IN ").append("(").append(" ").append(placeholderCommaList)
                .append(" ) ");


        // The join lets the filter also exclude attributes whose section is deleted.
        final Query query = Query.select()
                .alias(ProfileAttributeEntity.class, attributeAlias)
                .alias(ProfileAttributeSectionEntity.class, sectionAlias)
                .join(ProfileAttributeSectionEntity.class, sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias + "." + "section_id".toUpperCase())
                .where(qStr.toString(), typeIds);
        final ProfileAttributeEntity[] entities = ao.find(
                ProfileAttributeEntity.class,
                query
        );

        return TransformUtils.toProfileAttributeImplCollection(Arrays.asList(entities));
    }

    @Override
    public long countProfileAttributes() {
        final String sectionAlias = "SECTION";
        final String attributeAlias = "ATTRIBUTE";

        // Counts non-deleted attributes whose section is also not deleted; ACTIVE is not checked,
        // so inactive attributes are counted.
        StringBuilder qStr = new StringBuilder(attributeAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN)
                .append(AND).append(sectionAlias).append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN);

        final Query query = Query.select()
                .alias(ProfileAttributeEntity.class, attributeAlias)
                .alias(ProfileAttributeSectionEntity.class, sectionAlias)
                .join(ProfileAttributeSectionEntity.class, sectionAlias + "." + "id".toUpperCase() + " = " + attributeAlias + "." + "section_id".toUpperCase())
                .where(qStr.toString(), false, false);

        // ao.count applies the same aliases and join as the finders, returning a number instead of
        // entities.
        return ao.count(
                ProfileAttributeEntity.class, query);
    }

    @Override
    public boolean canEditOneOfAttribute(final Long companyId, final boolean isSelf, final boolean isManager, final boolean isIndirectManager) {
        // With no role the answer is false and no query runs; this also keeps buildEditableClause
        // from leaving empty parentheses.
        if (!isSelf && !isManager && !isIndirectManager) return false;

        final StringBuilder qStr = new StringBuilder();
        final List<Object> params = new ArrayList<>();

        // Each condition is followed by its value in params, so placeholder and value positions
        // stay aligned.
        qStr.append("P").append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN).append(AND);
        params.add(false);

        qStr.append("P").append(".").append("active".toUpperCase()).append(EQUAL_ASSIGN).append(AND);
        params.add(true);

        //should not edit computed field
        qStr.append("P").append(".").append("type".toUpperCase()).append(" != ?").append(AND).append("(");
        // Attributes of the DERIVED type are never counted as editable.
        params.add(ProfileAttribute.ProfileAttributeType.DERIVED.value());

        // The role conditions sit inside the parentheses opened above, so their ORs cannot escape
        // the ANDed conditions before them.
        buildEditableClause(qStr, params, isSelf, isManager, isIndirectManager);
        qStr.append(")");

        // True when at least one active, non-deleted, non-derived attribute allows at least one of
        // the caller's roles.
        return ao.count(
                ProfileAttributeEntity.class, Query.select()
                .alias(ProfileAttributeEntity.class, "P")
                .where(qStr.toString(), params.toArray())
        ) > 0;
    }

    /**
     * Appends one "P.EDITABLE_TO IN (...)" per true role, joined by OR, and adds four values per
     * role; e.g. isSelf and isManager give two IN lists and eight values. The caller must have
     * opened the parenthesis and ensured at least one role is true.
     */
    private void buildEditableClause(final StringBuilder qStr, final List<Object> params, final boolean isSelf, final boolean isManager, final boolean isIndirectManager) {
        // Four placeholders, matching the four values added in each branch.
        final String inClause = " IN (?, ?, ?, ?)";
        if (isSelf) {
            qStr.append("P").append(".").append("editable_to".toUpperCase()).append(inClause);
            // The values are SELF alone and SELF summed with each other permission and with both,
            // i.e. every stored sum that includes SELF.
            params.addAll(Arrays.asList(
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value() + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
            ));
        }
        if (isManager) {
            // OR is written only when an earlier branch has already appended a condition.
            if (isSelf) qStr.append(" OR ");
            qStr.append("P").append(".").append("editable_to".toUpperCase()).append(inClause);
            // Every sum that includes MANAGER.
            params.addAll(Arrays.asList(
                    ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value() + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value() + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
            ));
        }
        if (isIndirectManager) {
            // Needs OR if either earlier branch appended.
            if (isSelf || isManager) qStr.append(" OR ");
            qStr.append("P").append(".").append("editable_to".toUpperCase()).append(inClause);
            // Every sum that includes INDIRECT_MANAGER.
            params.addAll(Arrays.asList(
                    ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value() + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value(),
                    ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value() + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
            ));
        }
    }

    @Override
    public List<ProfileAttributeSection> findEditableSections(final Long companyId, final boolean isSelf, final boolean isManager, final boolean isIndirectManager,
                                                              ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {
        // Without any role no section can be editable, so no query runs.
        if (!isSelf && !isManager && !isIndirectManager) return Collections.emptyList();

        // Selects sections under alias S; the join below pulls in their attributes as P.
        Query query = Query.select()
                .from(ProfileAttributeSectionEntity.class).alias(ProfileAttributeSectionEntity.class, "S");

        final StringBuilder on = new StringBuilder();
        on.append("S").append(".").append("id".toUpperCase());
        on.append(" = ");
        on.append("P").append(".").append("section_id".toUpperCase());
        // The ON condition ties S.ID to P.SECTION_ID, giving one row per section-attribute pair.
        query.join(ProfileAttributeEntity.class, on.toString()).alias(ProfileAttributeEntity.class, "P");

        final StringBuilder qStr = new StringBuilder();
        final List<Object> params = new ArrayList<>();

        // Values bind in order: false (section not deleted), false (attribute not deleted), true
        // (active), the DERIVED type, then the role values.
        qStr.append("S").append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN).append(AND);
        params.add(false);

        qStr.append("P").append(".").append("deleted".toUpperCase()).append(EQUAL_ASSIGN).append(AND);
        params.add(false);

        qStr.append("P").append(".").append("active".toUpperCase()).append(EQUAL_ASSIGN).append(AND);
        params.add(true);

        //should not edit computed field
        qStr.append("P").append(".").append("type".toUpperCase()).append(" != ?").append(AND).append("(");
        params.add(ProfileAttribute.ProfileAttributeType.DERIVED.value());

        // Same role clause as canEditOneOfAttribute, so both methods agree on what counts as
        // editable.
        buildEditableClause(qStr, params, isSelf, isManager, isIndirectManager);
        qStr.append(")");

        final StringBuilder order = new StringBuilder();
        order.append("S").append(".").append("sequence_number".toUpperCase()).append(" ASC");
        // distinct is needed because the join repeats a section once per matching attribute; a
        // section with three editable attributes would otherwise appear three times.
        query.where(qStr.toString(), params.toArray()).order(order.toString()).distinct();

        final ProfileAttributeSectionEntity[] sections = ao.find(
                ProfileAttributeSectionEntity.class,
                query
        );

        return ProfileAttributeSectionConverter.sectionEntityCollectionTosectionVoCollection(Arrays.asList(sections),profileAttributeSectionConverterConfig);
    }

    @Override
    public List<ProfileAttributeOption> findOptionsByOptionIds(final Long companyId, final List<Long> optionIds) {
        // A null or empty id list returns an empty list without a query.
        if (CollectionUtils.isEmpty(optionIds)) return Collections.emptyList();

        final List<Object> params = new ArrayList<>();
        // Here the IN list comes first and DISABLED last, the reverse of findByIds; e.g. [4, 8]
        // gives "ID IN (?, ?) AND DISABLED = ? ".
        final StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(" IN (")
                .append(StringUtils.join(
                        Iterables.transform(optionIds, Functions.constant("?")), ", "
                )).append(")")
                .append(" AND ")
                .append("disabled".toUpperCase()).append(" = ? ");
        // Ids are added before false to match that placeholder order; swapping these two lines
        // would bind the wrong values.
        params.addAll(optionIds);
        params.add(false);

        final ProfileAttributeOptionEntity[] entities = ao.find(ProfileAttributeOptionEntity.class,
                Query.select().where(qStr.toString(), params.toArray()));

        // Disabled options and unknown ids are silently left out, so the result can be shorter
        // than the input.
        return ProfileAttributeOptionConverter.optionEntityCollectionToOptionVoCollection(Arrays.asList(entities));
    }

} // end class
