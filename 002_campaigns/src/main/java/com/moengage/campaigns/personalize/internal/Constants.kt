/*
 * Key names that isValidExperience and isValidOffering require in caller maps, plus the tags given
 * to the jobs that track experience and offering events.
 */
package com.moengage.campaigns.personalize.internal

const val TAG_TRACK_EXPERIENCE_EVENT = "TRACK_EXPERIENCE_EVENT"
const val MANDATORY_EXPERIENCE_KEY_CID = "cid"
const val MANDATORY_EXPERIENCE_KEY_EXPERIENCE = "experience"
const val MANDATORY_OFFERING_KEY_ID = "moe_offering_id"
const val MANDATORY_OFFERING_KEY_NAME = "moe_offering_name"
const val MANDATORY_OFFERING_KEY_TYPE = "moe_offering_type"
const val MANDATORY_DECISION_POLICY_KEY_ID = "moe_decision_policy_id"
const val MANDATORY_DECISION_POLICY_KEY_NAME = "moe_decision_policy_name"
const val TAG_TRACK_OFFERING_EVENT = "TRACK_OFFERING_EVENT"
