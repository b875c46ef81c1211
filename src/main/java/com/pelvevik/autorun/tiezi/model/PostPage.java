/*
 * Pairs a count with a list of PostInfo2 posts, storing both exactly as passed.
 */
package com.pelvevik.autorun.tiezi.model;

import java.util.List;

public class PostPage
{
	public int count;
	public List<PostInfo2> posts;

	public PostPage(int count, List<PostInfo2> posts)
	{
		this.count = count;
		this.posts = posts;
	}

}
