/*
 * Holds the parameters of a paged search request: the fields to fetch, a full-text string, an
 * offset and page size, and a lazily built filter map that callers fill through addFilter. Filter
 * pairs an operator string with a typed value.
 */
package com.galrotix.aus.common.model;

import com.google.gson.Gson;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class QueryBean {
    private String token = null;
    private String[] fetchFields = null;
    // 返回的数据位置偏移，默认0
    private int from = 0;
    // 返回的分页大小，默认10
    private int size = 10;
    private String fullText = null;
    private HashMap<String, Object> filters = null;

     /**
      * Creates the map on first use; a repeated key replaces its earlier value.
      */
     public void addFilter(String key, Object value) {
          if (filters == null) {
              filters = new HashMap<>();
          }
          filters.put(key, value);
      }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Filter<T> {
        String op;
        T val;
    }

    public static void main(String[] args) {
        Filter<Integer> f = new Filter<>("1", 1);
        Gson gson = new Gson();
        System.out.println(gson.toJson(f));
    }
}
