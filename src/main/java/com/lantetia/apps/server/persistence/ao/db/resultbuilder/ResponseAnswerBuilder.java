/*
 * Maps JDBC rows to ResponseAnswerVo objects by column position. The response and field ids are
 * wrapped in stub ResponseVo and FieldVo objects that carry only an id. build reads the eight
 * columns listed in FIELDS, while buildForDuplicateAnswer reads a separate four-column row whose
 * order is kept in no list here.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.vo.FieldVo;
import com.lantetia.apps.vo.ResponseAnswerVo;
import com.lantetia.apps.vo.ResponseVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResponseAnswerBuilder {

    /**
     * Contains the column list read by build, in order
     */
    public static List<String> FIELDS = new ArrayList<>();

    static {
        FIELDS.add("id".toUpperCase());
        FIELDS.add("comment".toUpperCase());
        FIELDS.add("field_id".toUpperCase());
        FIELDS.add("is_draft".toUpperCase());
        FIELDS.add("objective_id".toUpperCase());
        FIELDS.add("response_by".toUpperCase());
        FIELDS.add("response_id".toUpperCase());
        FIELDS.add("value".toUpperCase());
    }

    /**
     * Builds a ResponseAnswer from a ResultSet.
     *
     * @param rs The ResultSet
     * @return The ResponseAnswer object
     */
    public static ResponseAnswer build(ResultSet rs) throws SQLException {

        // Starting at 0 with pre-increment reads columns 1 to 8 in FIELDS order. SQL NULL numbers
        // come back as 0, and a NULL draft flag comes back as false.
        int index = 0;
        Long id = rs.getLong(++index);
        String comment = rs.getString(++index);
        Long fieldId = rs.getLong(++index);
        Boolean isDraft = rs.getBoolean(++index);
        Long objectiveId = rs.getLong(++index);
        Long responseBy = rs.getLong(++index);
        Long responseId = rs.getLong(++index);
        String value = rs.getString(++index);

        ResponseVo response = new ResponseVo();
        response.setId(responseId);

        FieldVo field = new FieldVo();
        field.setId(fieldId);

        return new ResponseAnswerVo(id, comment, field, response, responseBy, value,
                objectiveId, isDraft);

    }

    /**
     * Builds a ResponseAnswer from a ResultSet for duplicate response.
     *
     * @param rs The ResultSet
     * @return The ResponseAnswer object
     */
    public static ResponseAnswer buildForDuplicateAnswer(ResultSet rs) throws SQLException {
        // Expects the columns in the order response_id, response_by, field_id, objective_id. This
        // differs from FIELDS, so the query feeding it must select them in exactly that order.
        int index = 0;
        Long responseId = rs.getLong(++index);
        Long responseBy = rs.getLong(++index);
        Long fieldId = rs.getLong(++index);
        Long objectiveId = rs.getLong(++index);

        ResponseVo response = new ResponseVo();
        response.setId(responseId);

        FieldVo field = new FieldVo();
        field.setId(fieldId);

        // Id, comment and value stay null and isDraft is fixed to false, so the result carries
        // only the response, responder, field and objective keys.
        return new ResponseAnswerVo(null, null, field, response, responseBy, null,
                objectiveId, false);
    }
}
