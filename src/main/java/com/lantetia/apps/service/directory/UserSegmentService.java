/*
 * Declares operations on saved user segments within a company: searching them for a picker, and
 * creating, updating and deleting them. The acting user is passed to every method except the
 * picker and the second update overload.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.UserViewVo;

import java.util.List;

public interface UserSegmentService {

    public List<UserViewVo> segmentPicker(Long companyId, Long userId, String searchValue);

    public ServiceResponse<UserViewVo> createUserSegment(Long companyId, User user, UserViewVo userViewVo);

    public ServiceResponse<UserViewVo> updateUserSegment(Long companyId, User user,UserViewVo userViewVo);

    public ServiceResponse<Boolean> deleteSegment(Long companyId, Long segmentid, User user);

    public ServiceResponse<UserViewVo> updateUserSegment(Long companyId, UserViewVo userViewVo);
}
