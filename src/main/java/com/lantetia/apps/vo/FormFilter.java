/*
 * Carries the criteria for a form request search as an immutable value that is assembled through a
 * fluent builder. Callers start from init(), or from clone() to reuse an earlier filter's
 * criteria, then chain the setters and call build(). build() copies every builder field into the
 * final fields once. Each list criterion has both a list overload and a string overload parsed by
 * StringSplitter, and any criterion that is never set stays null. The only mutable state is the
 * setData flag, which starts true and can be flipped after building.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.util.StringSplitter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Model for holding values to applying filter on Form Request Search functionality.
 */
public class FormFilter {

  private final List<Long> ids;
  private final List<Long> modifiedByIds;
  private final List<Long> templateIds;
  private final List<Long> labels;
  private final Boolean showDefault;
  private final User loggedIn;
  private final List<Integer> templateTypes;
  private final String searchBy;

  /**
   * Unlike the other fields, this one is neither set by the builder nor final. Every new filter,
   * including one built from clone(), starts with true until setSetData changes it.
   */
  private boolean setData = true;

  /**
   * Lists are assigned by reference, so later changes to a list passed to the builder are visible
   * through the built filter.
   */
  private FormFilter(FormFilterBuilder builder) {
    ids = builder.ids;
    modifiedByIds = builder.modifiedByIds;
    templateIds = builder.templateIds;
    labels = builder.labels;
    loggedIn = builder.loggedIn;
    showDefault = builder.showDefault;
    templateTypes = builder.templateTypes;
    searchBy = builder.searchBy;
  }

  /*
   * Builder for FormFilter; all attributes are optional.
   **/
  public static class FormFilterBuilder {

    private List<Long> ids;
    private List<Long> modifiedByIds;
    private List<Long> templateIds;
    private List<Long> labels;
    private Boolean showDefault;
    private User loggedIn;
    private List<Integer> templateTypes;
    private String searchBy;

    public FormFilterBuilder() {
      super();
    }

    public FormFilter build() {
      return new FormFilter(this);
    }

    /**
     * Blank input, such as null, an empty string or only spaces, stores null rather than an empty
     * list, so the criterion reads as unset; any other text goes to StringSplitter. The same rule
     * holds for the other string overloads, and whichever overload is called last wins.
     */
    public FormFilterBuilder ids(String ids) {
      this.ids = StringUtils.isNotBlank(ids) ? StringSplitter.splitToLongList(ids) : null;
      return this;
    }

    public FormFilterBuilder ids(List<Long> ids) {
      this.ids = ids;
      return this;
    }

    public FormFilterBuilder modifiedByIds(List<Long> modifiedByIds) {
      this.modifiedByIds = modifiedByIds;
      return this;
    }

    public FormFilterBuilder modifiedByIds(String modifiedByIds) {
      this.modifiedByIds = StringUtils.isNotBlank(modifiedByIds)
          ? StringSplitter.splitToLongList(modifiedByIds) : null;
      return this;
    }

    public FormFilterBuilder templateIds(List<Long> templateIds) {
      this.templateIds = templateIds;
      return this;
    }

    public FormFilterBuilder templateIds(String templateIds) {
      this.templateIds = StringUtils.isNotBlank(templateIds)
          ? StringSplitter.splitToLongList(templateIds) : null;
      return this;
    }

    public FormFilterBuilder labels(String labels) {
      this.labels = StringUtils.isNotBlank(labels) ? StringSplitter.splitToLongList(labels) : null;
      return this;
    }

    public FormFilterBuilder labels(List<Long> labels) {
      this.labels = labels;
      return this;
    }

    public FormFilterBuilder showDefault(Boolean showDefault) {
      this.showDefault = showDefault;
      return this;
    }

    public FormFilterBuilder loggedIn(User loggedIn) {
      this.loggedIn = loggedIn;
      return this;
    }

    public FormFilterBuilder templateTypes(List<Integer> templateTypes) {
      this.templateTypes = templateTypes;
      return this;
    }

    /**
     * Uses the integer splitter because template types are held as Integer values, unlike the
     * Long-valued id lists.
     */
    public FormFilterBuilder templateTypes(String templateTypes) {
      this.templateTypes = StringUtils.isNotBlank(templateTypes)
          ? StringSplitter.splitToIntegerList(templateTypes) : null;
      return this;
    }

    public FormFilterBuilder searchBy(String searchBy) {
      this.searchBy = searchBy;
      return this;
    }
  }

  /**
   * Creating new builder for {@link FormFilter}.
   *
   * @return new builder object.
   */
  public static FormFilterBuilder init() {
    return new FormFilterBuilder();
  }

  /**
   * Creating new builder for {@link FormFilter}, prefilled with the ids, modifiedByIds,
   * templateIds, labels and showDefault of the given filter.
   *
   * @return new builder object.
   */
  public static FormFilterBuilder clone(FormFilter filter) {
    // loggedIn, templateTypes and searchBy are not carried over and stay null until set again, and
    // the copied lists are the same list objects as in the source filter.
    FormFilterBuilder builder = new FormFilterBuilder();
    builder.ids = filter.ids;
    builder.modifiedByIds = filter.modifiedByIds;
    builder.templateIds = filter.templateIds;
    builder.labels = filter.labels;
    builder.showDefault = filter.showDefault;
    return builder;
  }

  public List<Long> getIds() {
    return ids;
  }

  public List<Long> getModifiedByIds() {
    return modifiedByIds;
  }

  public List<Long> getTemplateIds() {
    return templateIds;
  }

  public List<Long> getLabels() {
    return labels;
  }

  public Boolean getShowDefault() {
    return showDefault;
  }

  public User getLoggedIn() {
    return loggedIn;
  }

  public List<Integer> getTemplateTypes() {
    return templateTypes;
  }

  public String getSearchBy() {
    return searchBy;
  }

  public boolean isSetData() {
    return setData;
  }

  public void setSetData(boolean setData) {
    this.setData = setData;
  }

}
