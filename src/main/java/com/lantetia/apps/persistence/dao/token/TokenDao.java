package com.lantetia.apps.persistence.dao.token;

/**
 * DAO to store in multiple details about token
 *
 */
public interface TokenDao<T> {

  /**
   * Save token
   *
   * @param userId
   * @param token
   * */
  void save(Long userId, T token);

  /**
   * @param userId
   * @param key
   * @param type
   */
  void delete(Long userId, String key, int type);

  /**
   * get Token for an user
   * @param userId
   * @param key
   * @return
   */
  T get(Long userId, String key, int type);

  /**
   * Overload of get that also takes the type as a string alongside the int type; which of the two
   * the lookup uses is up to the implementation.
   */
  T get(Long userId, String key, String type, int typeInt);

}
