/*
 * Removes duplicate response answers for one company as upgrade version 133. upgrade asks the
 * response service for the answers it reports as duplicated, and for each one removeDuplicates
 * reloads every answer sharing the same response id, responder, field id and objective id. sort
 * ranks that group so the answer to keep comes first, and every later one is deleted by id. The
 * ranking prefers non-draft answers, then answers with a non-empty value, then (when both values
 * are empty) answers with a comment, and finally the higher id.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.upgrade.UpgradeVersion;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * REMOVE DUPLICATE RESPONSE ANSWERS
 */
@Component
public class FormUpgrade008 extends UpgradeTask {

    private Logger logger = LoggerFactory.getLogger(FormUpgrade008.class);
    private UpgradeVersion uv = UpgradeVersion.valueOf(133);

    private final ResponseService responseService;

    @Inject
    public FormUpgrade008(ResponseService responseService) {
        this.responseService = responseService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // Each returned answer only serves as a key for its group; the group itself is reloaded in
        // removeDuplicates.
        List<ResponseAnswer> list = responseService.getDuplicateResponseAnswers(companyId);

        for (ResponseAnswer answer : list) {
            removeDuplicates(companyId, answer);
        }

        logger.info("Upgrade task {} executed successfully", uv.getVersion());
    }

    private void removeDuplicates(Long companyId, ResponseAnswer answer) {
        List<ResponseAnswer> answers =
                responseService.findResponseAnswers(
                        companyId,
                        answer.getResponse().getId(),
                        answer.getResponseBy(),
                        answer.getField().getId(),
                        answer.getObjectiveId(),
                        new ResponseAnswerConverterConfig());

        // sort
        List<ResponseAnswer> list = sort(answers);
        // Dropping index 0 keeps the top-ranked answer out of the delete loop; the lookup must
        // return at least one answer, since remove(0) on an empty list throws
        // IndexOutOfBoundsException.
        list.remove(0);

        // delete all after first answer
        for (ResponseAnswer ans : list) {
            responseService.deleteAnswerById(companyId, ans.getId());
        }
    }

    /**
     * Returns a new sorted list and leaves the input list unchanged. Example: answer 3 with value
     * "x" and answer 7 with an empty value, neither a draft, rank 3 before 7, because having a
     * value outranks a higher id.
     */
    private List<ResponseAnswer> sort(List<ResponseAnswer> answers) {
        return answers.stream().sorted((ans1, ans2) -> {
                    int val;

                    // check draft
                    val = checkDraftClause(ans1, ans2);
                    // A difference in draft flags decides alone; only equal flags reach the value
                    // checks.
                    if (val != 0)
                        return val;

                    // check value
                    if (StringUtils.isEmpty(ans1.getValue()) && StringUtils.isEmpty(ans2.getValue())) {
                        // check comment
                        val = checkCommentClause(ans1, ans2);
                        if (val != 0)
                            return val;

                        // check id
                        return checkIdClause(ans1, ans2);

                    } else if (StringUtils.isEmpty(ans1.getValue())) {
                        return 1;
                    } else if (StringUtils.isEmpty(ans2.getValue())) {
                        return -1;
                    } else {
                        // check id
                        return checkIdClause(ans1, ans2);
                    }
                }
        ).collect(Collectors.toList());
    }

    /**
     * Never returns 0, so the higher id always ranks first: comparing ids 5 and 9 gives 1, which
     * places 9 ahead of 5.
     */
    private int checkIdClause(ResponseAnswer ans1, ResponseAnswer ans2) {
        return ans1.getId() > ans2.getId() ? -1 : 1;
    }

    /**
     * A null draft flag counts as not draft; only a draft against a non-draft decides, and equal
     * flags return 0 and pass to the next rule.
     */
    private int checkDraftClause(ResponseAnswer ans1, ResponseAnswer ans2) {
        boolean draft1 = Boolean.TRUE.equals(ans1.getIsDraft());
        boolean draft2 = Boolean.TRUE.equals(ans2.getIsDraft());
        if (draft1 && !draft2) {
            return 1;
        } else if (!draft1 && draft2) {
            return -1;
        }

        return 0;
    }

    /**
     * Used only when both values are empty; when both comments are non-empty it returns 0 and the
     * caller falls back to checkIdClause.
     */
    private int checkCommentClause(ResponseAnswer ans1, ResponseAnswer ans2) {
        if (StringUtils.isEmpty(ans1.getComment()) && StringUtils.isEmpty(ans2.getComment())) {
            // check id
            return ans1.getId() > ans2.getId() ? -1 : 1;
        } else if (StringUtils.isEmpty(ans1.getComment())) {
            return 1;
        } else if (StringUtils.isEmpty(ans2.getComment())) {
            return -1;
        }

        return 0;
    }

}
