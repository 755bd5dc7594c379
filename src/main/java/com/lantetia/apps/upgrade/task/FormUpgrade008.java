/*
 * Removes duplicate response answers for a company, as upgrade step version 133.
 * getDuplicateResponseAnswers supplies one answer per duplicated group. For each, removeDuplicates
 * loads all answers with the same response, responder, field and objective. It orders them with
 * sort so that the answer to keep comes first, and deletes the rest by id.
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
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        List<ResponseAnswer> list = responseService.getDuplicateResponseAnswers(companyId);
        for (ResponseAnswer answer : list) {
            removeDuplicates(companyId, answer);
        }
        logger.info("Upgrade task {} executed successfully", uv.getVersion());
    }

    private void removeDuplicates(Long companyId, ResponseAnswer answer) {
        List<ResponseAnswer> answers = responseService.findResponseAnswers(companyId, answer.getResponse().getId(),
                answer.getResponseBy(), answer.getField().getId(), answer.getObjectiveId(),
                new ResponseAnswerConverterConfig());
        // After sorting, index 0 is the answer that survives, and every other answer in the group
        // is deleted.
        List<ResponseAnswer> list = sort(answers);
        list.remove(0);
        for (ResponseAnswer ans : list) {
            responseService.deleteAnswerById(companyId, ans.getId());
        }
    }

    /**
     * Ranks the answers so the one to keep comes first. Non-draft comes before draft, then an
     * answer with a value before one without. Between two valued answers the higher id wins. When
     * neither has a value, one with a comment comes first; otherwise the higher id wins. Example:
     * id 5 with a value, id 7 without a value and id 9 as a draft with a value sort as 5, 7, 9, so
     * 7 and 9 are deleted.
     */
    private List<ResponseAnswer> sort(List<ResponseAnswer> answers) {
        // id wise sorting and additional cases
        return answers.stream().sorted((ans1, ans2) -> {
            int val = checkDraftClause(ans1, ans2);
            if (val != 0) {
                return val;
            }
            if (StringUtils.isEmpty(ans1.getValue()) && StringUtils.isEmpty(ans2.getValue())) {
                val = checkCommentClause(ans1, ans2);
                if (val != 0) {
                    return val;
                }
                return checkIdClause(ans1, ans2);
            }
            if (StringUtils.isEmpty(ans1.getValue())) {
                return 1;
            }
            if (StringUtils.isEmpty(ans2.getValue())) {
                return -1;
            } else {
                return checkIdClause(ans1, ans2);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Puts higher ids first; it never returns 0.
     */
    private int checkIdClause(ResponseAnswer ans1, ResponseAnswer ans2) {
        return (ans1.getId() > ans2.getId()) ? -1 : 1;
    }

    /**
     * A null isDraft counts as not draft.
     */
    private int checkDraftClause(ResponseAnswer ans1, ResponseAnswer ans2) {
        boolean draft1 = Boolean.TRUE.equals(ans1.getIsDraft());
        boolean draft2 = Boolean.TRUE.equals(ans2.getIsDraft());
        if (draft1 && !draft2) {
            return 1;
        } else if (!draft1 && draft2) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 only when both answers have comments, which makes the caller fall back to
     * checkIdClause. When neither has a comment it decides by id itself, higher id first.
     */
    private int checkCommentClause(ResponseAnswer ans1, ResponseAnswer ans2) {
        if (StringUtils.isEmpty(ans1.getComment()) && StringUtils.isEmpty(ans2.getComment())) {
            return (ans1.getId() > ans2.getId()) ? -1 : 1;
        } else if (StringUtils.isEmpty(ans1.getComment())) {
            return 1;
        } else if (StringUtils.isEmpty(ans2.getComment())) {
            return -1;
        } else {
            return 0;
        }
    }
}
