package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.vo.DistributionVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 *  The class is used to extract data from table while performing JOIN operations.
 *  The distribution columns are selected under the "d." alias.
 */
public class AllFormsBuilder {


    /**
     * These are fields which are added to SELECT statement of SQL query.
     * There is a parallel build method which is used to get all fields from result set.
     *
     * Note to be careful that the order should remain same as in which the fields are added to SELECT statement.
     */
    public static List<String> FIELDS = new ArrayList<>();
    /**
     * Nothing is ever added to this list in this class, so it stays empty.
     */
    public static List<String> DISTRIBUTION_USER_FIELDS = new ArrayList<>();

    static {

        // The d. prefix has to match the alias the join query gives the distribution table.
        FIELDS.add("d." + "id".toUpperCase());
        FIELDS.add("d." + "title".toUpperCase());
        FIELDS.add("d." + "end_date".toUpperCase());

    }

    /**
     * This method is used to set data from result set returned by SQL query.
     * The order of fetching data must remain in the same order in which the fields are added in FIELDS array list.
     * <p>
     * This method fetches data only.
     */
    public static Distribution buildDistribution(ResultSet rs) throws SQLException {

        // JDBC column indexes are 1-based; the reads below follow FIELDS order, id at 1, title at
        // 2, end_date at 3.
        int index = 1;

        //Below are Distributions fields
        Long id = rs.getLong(index++); // "d.id"
        String title = rs.getString(index++); // "d.title"
        // getDate returns a date only, with no time of day.
        Date endDate = rs.getDate(index++); // "d.end_date"

        //-------------------------------------- END Of Fetching fields. ---------------------------

        DistributionVo vo = new DistributionVo();
        vo.setId(id);
        vo.setTitle(title);
        vo.setEndDate(endDate);

        // Only id, title and end date are set; every other property keeps its default.
        return vo;
    }

}
