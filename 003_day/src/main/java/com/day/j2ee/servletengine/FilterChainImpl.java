package com.day.j2ee.servletengine;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The filter chain of one call: the filters in order, then the last chain
 * which calls the servlet.
 */
class FilterChainImpl implements FilterChain {

    private final Filter[] filters;

    private final int length;

    private final FilterChain last;

    private int position;

    public FilterChainImpl(Filter[] filters, int length, FilterChain last) {
        this.filters = filters;
        this.length = length;
        this.last = last;
    }

    public void doFilter(ServletRequest req, ServletResponse res)
            throws IOException, ServletException {
        if (position < length) {
            filters[position++].doFilter(req, res, this);
        } else {
            last.doFilter(req, res);
        }
    }
}
