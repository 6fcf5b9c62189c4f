package com.evdenor.manager;

/**
 * Message-center engagements: a message opened, or messages displayed in a session.
 */
enum PIOMCEngagementType {
    MSG_OPEN, MSG_DISPLAY
}
