/*
 * Holds an immutable set of ten permission flags, built only through a fluent builder obtained
 * from init(). Flags the caller never sets keep Java's default of false, so a bare init().build()
 * grants nothing. The builder's fields are copied into final-less but setter-free fields at build
 * time, and afterwards the object can only be read. Getter names follow the JavaBeans "is" prefix,
 * so the bean properties come out as canEdit, canDelete and so on.
 */
package com.lantetia.apps.vo;

public class UIAction {

    private boolean canEdit;
    private boolean canDelete;
    private boolean canPunchIn;
    private boolean canReopen;
    private boolean canCreateKr;
    private boolean canAbandonCloseCF;
    private boolean canAddGrade;
    private boolean canManageReminder;
    private boolean canAddOrDeleteAction;
    private boolean canConvert;

    /**
     * The constructor copies each flag by value at build time, so changing the builder afterwards
     * does not affect an instance that was already built.
     */
    private UIAction(UIActionBuilder builder) {
        this.canEdit = builder.canEdit;
        this.canDelete = builder.canDelete;
        this.canPunchIn = builder.canPunchIn;
        this.canReopen = builder.canReopen;
        this.canCreateKr = builder.canCreateKr;
        this.canAbandonCloseCF = builder.canAbandonCloseCF;
        this.canAddGrade = builder.canAddGrade;
        this.canManageReminder = builder.canManageReminder;
        this.canAddOrDeleteAction = builder.canAddOrDeleteAction;
        this.canConvert = builder.canConvert;
    }

    /**
     * There are only getters and no setters, so a built UIAction cannot change.
     */
    public boolean isCanEdit() {
        return canEdit;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public boolean isCanPunchIn() {
        return canPunchIn;
    }

    public boolean isCanReopen() {
        return canReopen;
    }

    public boolean isCanCreateKr() {
        return canCreateKr;
    }

    public boolean isCanAbandonCloseCF() {
        return canAbandonCloseCF;
    }

    public boolean isCanAddGrade() {
        return canAddGrade;
    }

    public boolean isCanManageReminder() {
        return canManageReminder;
    }

    public boolean isCanAddOrDeleteAction() {
        return canAddOrDeleteAction;
    }

    public boolean isCanConvert() {
        return canConvert;
    }

    /**
     * Builder
     */
    public static class UIActionBuilder {
        private boolean canEdit;
        private boolean canDelete;
        private boolean canPunchIn;
        private boolean canReopen;
        private boolean canCreateKr;
        private boolean canAbandonCloseCF;
        private boolean canAddGrade;
        private boolean canManageReminder;
        private boolean canAddOrDeleteAction;
        private boolean canConvert;

        /**
         * The builder's constructor is private, so init() is the only way to get a builder from
         * outside.
         */
        private UIActionBuilder() {

        }

        /**
         * build() can be called more than once, and each call returns a separate snapshot of the
         * flags set so far.
         */
        public UIAction build() {
            return new UIAction(this);
        }

        /**
         * Each setter returns the same builder so calls can be chained. Order does not matter, and
         * if one flag is set twice the later value wins.
         */
        public UIActionBuilder canEdit(boolean canEdit) {
            this.canEdit = canEdit;
            return this;
        }

        public UIActionBuilder canDelete(boolean canDelete) {
            this.canDelete = canDelete;
            return this;
        }

        public UIActionBuilder canPunchIn(boolean canPunchIn) {
            this.canPunchIn = canPunchIn;
            return this;
        }

        public UIActionBuilder canReopen(boolean canReopen) {
            this.canReopen = canReopen;
            return this;
        }

        public UIActionBuilder canCreateKr(boolean canCreateKr) {
            this.canCreateKr = canCreateKr;
            return this;
        }

        public UIActionBuilder canAbandonCloseCF(boolean canAbandonCloseCF) {
            this.canAbandonCloseCF = canAbandonCloseCF;
            return this;
        }

        public UIActionBuilder canAddGrade(boolean canAddGrade) {
            this.canAddGrade = canAddGrade;
            return this;
        }

        public UIActionBuilder canManageReminder(boolean canManageReminder) {
            this.canManageReminder = canManageReminder;
            return this;
        }

        public UIActionBuilder canAddOrDeleteAction(boolean canAddOrDeleteAction) {
            this.canAddOrDeleteAction = canAddOrDeleteAction;
            return this;
        }

        public UIActionBuilder canConvert(boolean canConvert) {
            this.canConvert = canConvert;
            return this;
        }

    }

    /**
     * This is the single entry point; it returns a fresh builder with every flag false.
     */
    public static UIActionBuilder init() {
        return new UIActionBuilder();
    }
}
