/*
 * Contract for showing forced or optional dialogs built from a VersionVo.
 */
package jp.ne.wi2.psa.presentation;

import jp.ne.wi2.psa.service.logic.vo.api.VersionVo;

public interface IVersionable {
    void showForcedDialog(VersionVo vo);
    void showOptionalDialog(VersionVo vo);
}
