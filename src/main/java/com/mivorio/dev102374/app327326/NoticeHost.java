package com.mivorio.dev102374.app327326;

/** What a SlideInNotice is shown in. */
public interface NoticeHost {
}
