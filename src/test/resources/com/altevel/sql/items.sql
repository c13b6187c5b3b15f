select name, item_count
  from items
 where item_count >= :min
 order by name