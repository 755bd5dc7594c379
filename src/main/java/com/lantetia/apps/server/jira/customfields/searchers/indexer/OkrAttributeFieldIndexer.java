/*
 * Adds an OKR custom field's value to an issue's Lucene document, so the issue can be searched and
 * sorted by one configured attribute of that value. The attribute is read from a setting keyed by
 * the custom field id each time a document is built, and it decides which OkrTransport getter is
 * indexed and how. The static initializer finds out once which Lucene document API is present and
 * caches the reflective constructors and methods in static fields. Every indexing call then goes
 * through setDoc to setDocJira7, for the Field.Index API, or to setDocJira8, for the
 * TextField/StringField/LongPoint API.
 */
package com.lantetia.apps.server.jira.customfields.searchers.indexer;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.jira.customfields.OkrTransport;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributesEnum;
import com.lantetia.apps.service.settings.SettingService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.index.indexers.phrase.PhraseQuerySupportField;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class OkrAttributeFieldIndexer extends AbstractCustomFieldIndexer {
    /**
     * Kept here so addDocumentFields can read the issue's value and getAttributeName can build the
     * setting key from the field id.
     */
    private final CustomField customFieldObj;
    private final SettingService settingService;
    private final DoubleConverter doubleConverter;
    
    /**
     * Set only when Field$Index cannot be loaded; it then routes every document to setDocJira8 and
     * the TextField/StringField/LongPoint constructors.
     */
    private static boolean directlyCreateField = false;
    
    /**
     * Field.Index constants resolved by name through valueOf; they stay null when the newer API is
     * in use, and setDocJira8 never reads them.
     */
    private static Object indexTypeNotAnalysed = null;
    private static Object indexTypeAnalysed = null;
    private static Object indexTypeNo = null;
    
    /**
     * Static copy of Field$Index, assigned only in the older-API branch; setDocJira7 uses it to
     * cast the Object index types for the Field constructor.
     */
    private static Class<?> fieldIndex = null;
    /**
     * Document.add, looked up with the parameter type the detected API expects (Fieldable or
     * IndexableField); both setDoc variants add every field through it.
     */
    private static Method docAdd = null;
    private static Constructor<?> fieldConstructor = null;
    
    /**
     * Constructors for the newer API only: TextField for the analysed attributes, StringField for
     * exact terms and sort keys, LongPoint for dates.
     */
    private static Constructor<?> textFieldConstructor = null;
    private static Constructor<?> stringFieldConstructor = null;
    private static Constructor<?> longPointConstructor = null;

    /**
     * NumericUtils encoders, taken from Lucene or else from the lucenelegacy copy loaded through
     * the Issue class loader; when neither is found they stay null and the wrappers below return
     * null.
     */
    private static Method doubleToPrefixCoded = null;
    private static Method longToPrefixCoded = null;
    
    // Lucene classes are resolved reflectively so that both the older (Field.Index based)
    // and the newer (TextField/StringField based) APIs are supported.
    static {
        // Loading Field$Index decides the API: a ClassNotFoundException sets directlyCreateField,
        // while any other failure leaves it false with the three index types null.
        try {            
            // This local shadows the static fieldIndex, which is assigned separately in the else
            // branch below.
            Class<?> fieldIndex = Class.forName("org.apache.lucene.document.Field$Index", true, Field.class.getClassLoader());
            Method valueOf = fieldIndex.getMethod("valueOf", String.class);
            
            // NOT_ANALYZED_NO_NORMS indexes the whole value as one term without length norms,
            // ANALYZED splits it into words, and NO leaves the field unindexed.
            indexTypeNotAnalysed = valueOf.invoke(null, "NOT_ANALYZED_NO_NORMS");
            indexTypeAnalysed = valueOf.invoke(null, "ANALYZED");
            indexTypeNo = valueOf.invoke(null, "NO");
        } catch (ClassNotFoundException ex) {
            directlyCreateField = true;
        } catch (Exception ex) {            
        }
        
        if (directlyCreateField) {
            try {            
                // Each constructor takes name, value and Field.Store; if any lookup in this block
                // throws, the remaining statements are skipped and their references stay null.
                Class<?> textField = Class.forName("org.apache.lucene.document.TextField", true, Field.class.getClassLoader());
                textFieldConstructor = textField.getConstructor(String.class, String.class, Field.Store.class);
                
                Class<?> stringField = Class.forName("org.apache.lucene.document.StringField", true, Field.class.getClassLoader());
                stringFieldConstructor = stringField.getConstructor(String.class, String.class, Field.Store.class);
                
                Class<?> longPoint = Class.forName("org.apache.lucene.document.LongPoint", true, Field.class.getClassLoader());
                longPointConstructor = longPoint.getConstructor(String.class, long[].class);
                
                // In this API Document.add takes an IndexableField, so the method has to be looked
                // up with that parameter type rather than Field.
                ClassLoader loader = Document.class.getClassLoader();
                Class<?> indexableField = Class.forName("org.apache.lucene.index.IndexableField", true, loader);
                docAdd = Document.class.getMethod("add", indexableField);
            } catch (Exception ex) {
            }
        } else {
            try {
                // In the older API Document.add takes a Fieldable, and Field is built with a
                // fourth Field.Index argument that carries the analysed, unanalysed or unindexed
                // choice.
                fieldIndex = Class.forName("org.apache.lucene.document.Field$Index", true, Field.class.getClassLoader());            
                
                Class<?> fieldable = Class.forName("org.apache.lucene.document.Fieldable", true, Field.class.getClassLoader());
                docAdd = Document.class.getMethod("add", fieldable);
                                
                fieldConstructor = Field.class.getConstructor(String.class, String.class, Field.Store.class, fieldIndex);
            } catch (Exception ex) {
            }
        }
        
        // Lucene's own NumericUtils is tried first; when its class or method is missing the
        // reference stays null and the Jira lucenelegacy copy is tried next.
        try {
            Class<?> numericUtil = Class.forName("org.apache.lucene.util.NumericUtils", true, Field.class.getClassLoader());
            doubleToPrefixCoded = numericUtil.getMethod("doubleToPrefixCoded", double.class);
        } catch (Exception ex) {
        }
        
        if (doubleToPrefixCoded == null) {
            try {
                Class<?> numericUtil = Class.forName("com.atlassian.jira.lucenelegacy.NumericUtils", true, Issue.class.getClassLoader());
                doubleToPrefixCoded = numericUtil.getMethod("doubleToPrefixCoded", double.class);
            } catch (Exception ex) {
            }
        }
        
        // Same two-step lookup for the long encoder that dateToString uses on the older path.
        try {
            Class<?> numericUtil = Class.forName("org.apache.lucene.util.NumericUtils", true, Document.class.getClassLoader());
            longToPrefixCoded = numericUtil.getMethod("longToPrefixCoded", long.class);
        } catch (Exception ex) {
        }

        if (longToPrefixCoded == null) {
            try {
                Class<?> numericUtil = Class.forName("com.atlassian.jira.lucenelegacy.NumericUtils", true, Issue.class.getClassLoader());
                longToPrefixCoded = numericUtil.getMethod("longToPrefixCoded", long.class);
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Created by injection for one custom field; the field is both passed to the base indexer and
     * kept locally.
     */
    @Inject
    public OkrAttributeFieldIndexer(
        final FieldVisibilityManager fieldVisibilityManager, CustomField customField,        
        final SettingService settingService,
        DoubleConverter doubleConverter) {

        super(fieldVisibilityManager, customField);
        this.customFieldObj = customField;
        this.settingService = settingService;        
        this.doubleConverter = doubleConverter;
    }
    
    /**
     * TITLE and CYCLE_NAME are indexed analysed so single words match; every other attribute is
     * indexed unanalysed without norms, so only whole values match. For example, a title "Grow
     * revenue" can be found by "revenue" only because it is analysed. The index type matters only
     * on the older path, because setDocJira8 ignores it.
     */
    @Override
    public void addDocumentFieldsSearchable(Document doc, Issue issue) {		
        final String attributeName = this.getAttributeName();
        Object indexType = indexTypeNotAnalysed;
        
        if (OkrAttributesEnum.TITLE.getAttribute().equals(attributeName) || OkrAttributesEnum.CYCLE_NAME.getAttribute().equals(attributeName)) {
            indexType = indexTypeAnalysed;
        }
            
        //-- index field
        this.addDocumentFields(doc, issue, indexType, attributeName);
    }
    
    /**
     * Passes Field.Index.NO on the older path; on the newer path this adds the same fields as the
     * searchable case, since setDocJira8 takes no index type.
     */
    @Override
    public void addDocumentFieldsNotSearchable(Document doc, Issue issue) {
        final String attributeName = this.getAttributeName();        
        Object indexType = indexTypeNo;
        this.addDocumentFields(doc, issue, indexType, attributeName);
    }
    
    /**
     * Looks up the setting on every call; for example, id customfield_10100 gives the key
     * OBJ_ATTR_CONFIG_customfield_10100. Returns null when the setting is absent or has no value.
     */
    private String getAttributeName() {
        String settingKey = "OBJ_ATTR_CONFIG_" + this.customFieldObj.getId();
        Optional<Setting> settingOpt = this.settingService.findByKey(null, settingKey);
        
        return settingOpt.map(Setting::getValue).orElse(null);
    }
    
    /**
     * Indexes each non-null OkrTransport of a collection value, or a single OkrTransport value;
     * values of any other type add nothing. When the issue has no value, only ID, PROGRESS,
     * CYCLE_ID and CONF_SCORE still go to setDoc, with null. That adds just their sort_ field
     * holding Double.MAX_VALUE, so such issues come after those with a value in an ascending sort.
     */
    @SuppressWarnings("unchecked")
    private void addDocumentFields(Document doc, Issue issue, Object indexType, String attributeName) {
        Object value = this.customFieldObj.getValue(issue);

        if (value != null) {
            if (value instanceof Collection<?>) {
                // Elements are treated as OkrTransport; null elements are skipped below.
                Collection<OkrTransport> values = ((Collection<OkrTransport>) value);
                for (OkrTransport val : values) {
                    if (val != null) {
                        this.setDoc(doc, val, indexType, attributeName);
                    }
                }
            } else if (value instanceof OkrTransport) {
                OkrTransport val = (OkrTransport) value;
                this.setDoc(doc, val, indexType, attributeName);
            }
        } else {
            if (OkrAttributesEnum.ID.getAttribute().equals(attributeName) ||
                OkrAttributesEnum.PROGRESS.getAttribute().equals(attributeName) ||
                OkrAttributesEnum.CYCLE_ID.getAttribute().equals(attributeName) ||
                OkrAttributesEnum.CONF_SCORE.getAttribute().equals(attributeName)) {
                
                this.setDoc(doc, null, indexType, attributeName);
            }
        }
    }
    
    /**
     * Routes by the API detected in the static initializer, so the choice is the same for every
     * document while the class is loaded.
     */
    private void setDoc(Document doc, OkrTransport val, Object indexType, String attributeName) {
        if (directlyCreateField) {
            this.setDocJira8(doc, val, attributeName);
        } else {
            this.setDocJira7(doc, val, indexType, attributeName);
        }
    }    
    
    /**
     * Older-API writer: each Field gets the document field id, a string value, a store flag and
     * the given index type. Text and display attributes add two fields, numeric attributes add a
     * stored value field plus an unstored sort_ field, and dates add one prefix-coded field. Any
     * exception is caught, and fields added before it stay in the document.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void setDocJira7(Document doc, OkrTransport val, Object indexType, String attributeName) {
        try {
            // If getEnumObject returns null, switching on it throws NullPointerException, which
            // the catch below absorbs, so no field is added.
            OkrAttributesEnum attribute =  OkrAttributesEnum.getEnumObject(attributeName);
            switch (attribute) {
                case TITLE:
                    if (val != null) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), val.getTitle(), Field.Store.YES, fieldIndex.cast(indexType)));
                        // Second copy under the phrase-query field name derived from the document
                        // field id, so phrase searches on the title have a field to run against;
                        // CYCLE_NAME does the same.
                        docAdd.invoke(doc, fieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(this.getDocumentFieldId()), val.getTitle(), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                case ID:
                    {
                        if (val != null) {
                            // The stored value is DoubleConverter's index string for the id, which
                            // is widened to double first.
                            String stringVal = this.doubleConverter.getStringForLucene(val.getId().doubleValue());
                            docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES, fieldIndex.cast(indexType)));
                        }

                        // The sort key is written whether or not val is null; Double.MAX_VALUE for
                        // a missing value places it after every real id in an ascending sort.
                        String encoded = doubleToPrefixCoded(val != null ? val.getId().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, fieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.NO, fieldIndex.cast(indexType)));
                    }
                    break;
                case LEVEL:
                    if (val != null) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), val.getTypeDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                        // The same display text is added again under the field id with _raw
                        // appended; STATUS, CONF_STATUS and CYCLE_STATUS follow this pattern.
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getTypeDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                case START_DATE:
                    // A date whose getTime() is 0 or less is skipped, so dates at or before the
                    // epoch are not indexed; others are stored as prefix-coded epoch seconds.
                    if (val != null && val.getStartDate() != null && val.getStartDate().getTime() > 0) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), dateToString(val.getStartDate()), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                case DUE_DATE:
                    if (val != null && val.getDueDate() != null && val.getDueDate().getTime() > 0) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), dateToString(val.getDueDate()), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                case PROGRESS:
                    {
                        if (val != null && val.getProgress() != null) {
                            String stringVal = this.doubleConverter.getStringForLucene(val.getProgress());
                            docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES, fieldIndex.cast(indexType)));
                        }

                        String encoded = doubleToPrefixCoded((val != null && val.getProgress() != null) ? val.getProgress().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, fieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.NO, fieldIndex.cast(indexType)));
                    }
                    break;
                case STATUS:
                    if (val != null) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), val.getStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                case CONF_SCORE:
                    {
                        if (val != null && val.getConfScore() != null) {
                            String stringVal = this.doubleConverter.getStringForLucene(val.getConfScore());
                            docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES, fieldIndex.cast(indexType)));
                        }

                        String encoded = doubleToPrefixCoded((val != null && val.getConfScore() != null) ? val.getConfScore().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, fieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.NO, fieldIndex.cast(indexType)));
                    }
                    break;
                case CONF_STATUS:
                    if (val != null) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), val.getConfStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getConfStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                //-- cycle related
                case CYCLE_ID:
                    {
                        if (val != null && val.getCycleId() != null) {
                            String stringVal = this.doubleConverter.getStringForLucene(val.getCycleId().doubleValue());
                            docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES, fieldIndex.cast(indexType)));
                        }

                        String encoded = doubleToPrefixCoded((val != null && val.getCycleId() != null) ? val.getCycleId().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, fieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.NO, fieldIndex.cast(indexType)));
                    }
                    break;
                case CYCLE_NAME:
                    // Unlike TITLE, a null cycle name is checked before indexing, so no field is
                    // created for it.
                    if (val != null && val.getCycleName() != null) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), val.getCycleName(), Field.Store.YES, fieldIndex.cast(indexType)));
                        docAdd.invoke(doc, fieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(this.getDocumentFieldId()), val.getCycleName(), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                case CYCLE_STATUS:
                    if (val != null) {
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId(), val.getCycleStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                        docAdd.invoke(doc, fieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getCycleStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Newer-API writer: TITLE and CYCLE_NAME become TextField, ids, numbers, display texts and
     * sort keys become StringField, and dates become LongPoint. Field.Store still selects storing,
     * and the older path's index type has no counterpart here. Exceptions are absorbed as in
     * setDocJira7.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void setDocJira8(Document doc, OkrTransport val, String attributeName) {
        try {
            OkrAttributesEnum attribute =  OkrAttributesEnum.getEnumObject(attributeName);
            switch (attribute) {
                case TITLE:
                    if (val != null) {
                        docAdd.invoke(doc, textFieldConstructor.newInstance(this.getDocumentFieldId(), val.getTitle(), Field.Store.YES));
                        docAdd.invoke(doc, textFieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(this.getDocumentFieldId()), val.getTitle(), Field.Store.YES));
                    }
                    break;
                case ID:
                    {
                        if (val != null) {
                            String stringVal = this.doubleConverter.getStringForLucene(val.getId().doubleValue());
                            docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES));
                        }

                        // The sort key is still the prefix-coded string from doubleToPrefixCoded,
                        // indexed as an unstored StringField.
                        String encoded = doubleToPrefixCoded(val != null ? val.getId().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, stringFieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.NO));
                    }
                    break;
                case LEVEL:
                    if (val != null) {
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), val.getTypeDisplay(), Field.Store.YES));
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getTypeDisplay(), Field.Store.YES));
                    }
                    break;
                case START_DATE:
                    if (val != null && val.getStartDate() != null && val.getStartDate().getTime() > 0) {
                        // Dates go into a LongPoint holding epoch milliseconds, unlike the older
                        // path's prefix-coded seconds; a LongPoint is indexed for range queries
                        // but not stored.
                        docAdd.invoke(doc, longPointConstructor.newInstance(this.getDocumentFieldId(), new long[] {val.getStartDate().getTime()}));
                    }
                    break;
                case DUE_DATE:
                    if (val != null && val.getDueDate() != null && val.getDueDate().getTime() > 0) {
                        docAdd.invoke(doc, longPointConstructor.newInstance(this.getDocumentFieldId(), new long[] {val.getDueDate().getTime()}));
                    }
                    break;
                case PROGRESS:
                    {
                        if (val != null && val.getProgress() != null) {
                            String stringVal = this.doubleConverter.getStringForLucene(val.getProgress());
                            docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES));
                        }

                        String encoded = doubleToPrefixCoded((val != null && val.getProgress() != null) ? val.getProgress().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, stringFieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.NO));
                    }
                    break;
                case STATUS:
                    if (val != null) {
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), val.getStatusDisplay(), Field.Store.YES));
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getStatusDisplay(), Field.Store.YES));
                    }
                    break;
                case CONF_SCORE:
                    {
                        if (val != null && val.getConfScore() != null) {
                            String stringVal = this.doubleConverter.getStringForLucene(val.getConfScore());
                            docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES));
                        }

                        String encoded = doubleToPrefixCoded((val != null && val.getConfScore() != null) ? val.getConfScore().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, stringFieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.NO));
                    }
                    break;
                case CONF_STATUS:
                    if (val != null) {
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), val.getConfStatusDisplay(), Field.Store.YES));
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getConfStatusDisplay(), Field.Store.YES));
                    }
                    break;
                //-- cycle related
                case CYCLE_ID:
                    {
                        if (val != null && val.getCycleId() != null) {
                            String stringVal = this.doubleConverter.getStringForLucene(val.getCycleId().doubleValue());
                            docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), stringVal, Field.Store.YES));
                        }

                        String encoded = doubleToPrefixCoded((val != null && val.getCycleId() != null) ? val.getCycleId().doubleValue() : Double.MAX_VALUE);
                        docAdd.invoke(doc, stringFieldConstructor.newInstance("sort_" + this.getDocumentFieldId(), encoded, Field.Store.YES));
                    }
                    break;
                case CYCLE_NAME:
                    if (val != null && val.getCycleName() != null) {
                        docAdd.invoke(doc, textFieldConstructor.newInstance(this.getDocumentFieldId(), val.getCycleName(), Field.Store.YES));
                        docAdd.invoke(doc, textFieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(this.getDocumentFieldId()), val.getCycleName(), Field.Store.YES));
                    }
                    break;
                case CYCLE_STATUS:
                    if (val != null) {
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId(), val.getCycleStatusDisplay(), Field.Store.YES));
                        docAdd.invoke(doc, stringFieldConstructor.newInstance(this.getDocumentFieldId()+"_raw", val.getCycleStatusDisplay(), Field.Store.YES));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Invokes the cached encoder, whose output strings sort in the same order as the numbers, so
     * 2.5 sorts before 10.0 even though "10" comes before "2" as plain text. A null argument is
     * encoded like Double.MAX_VALUE. Returns null when no encoder was found or the call fails.
     */
    private String doubleToPrefixCoded(Double val) {
        if (doubleToPrefixCoded != null) {
            try {
                return (String) doubleToPrefixCoded.invoke(null, (val != null) ? val.doubleValue() : Double.MAX_VALUE);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                return null;
            }
        }
        
        return null;
    }    
    
    /**
     * Encodes a date as prefix-coded epoch seconds for the older path; a null date becomes
     * Long.MAX_VALUE. For example, getTime() 1500000123456 becomes 1500000123 before encoding.
     * Returns null when the long encoder is missing or the call fails.
     */
    private static String dateToString(Date date) {
        if (longToPrefixCoded != null) {
            try {
                if (date == null) {
                    return (String) longToPrefixCoded.invoke(null, Long.MAX_VALUE);
                } else {                                        
                    // NB: we do not need millisecond granularity for date, just seconds. (so to make this even wider, ignoring ms)
                    long epochTime = date.getTime() / 1000;
                    return (String) longToPrefixCoded.invoke(null, epochTime);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                return null;
            }
        }
        
        return null;
    }
}
