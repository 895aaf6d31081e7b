package ch.talnofen.ppam.androidautomagic.model;

public enum GmailInboxFilter {

  // ^i - inbox
  INBOX("^i"),
  // ^sq_ig_i_personal - primary
  INBOX_PRIMARY("^sq_ig_i_personal"),
  // ^sq_ig_i_social - social
  INBOX_SOCIAL("^sq_ig_i_social"),
  // ^sq_ig_i_promo - promotions
  INBOX_PROMOTIONS("^sq_ig_i_promo"),
  // ^sq_ig_i_notification - updates
  INBOX_UPDATES("^sq_ig_i_notification"),
  // ^sq_ig_i_group - forums
  INBOX_FORUMS("^sq_ig_i_group"),
  // ^iim - priority inbox
  PRIORITY_INBOX("^iim")
  ;

  /**
   * Query strings use the label codes listed above each constant.
   */
  String query;

  GmailInboxFilter(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

}
